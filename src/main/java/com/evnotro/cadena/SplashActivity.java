package com.evnotro.cadena;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.evnotro.cadena.ui.HomeActivity;
import com.onesignal.OneSignal;
import com.onesignal.notifications.INotificationClickListener;

/**
 * Default launcher activity that holds the app logo for a specific time,
 * until it is ready to launch the main activity of the application.
**/
public class SplashActivity extends Activity
{
    public static final int DELAY_MILLIS = 3000;
    private static final String TAG = SplashActivity.class.getSimpleName();
    public static final String OPEN_INTERNAL_BROWSER_URL = "OPEN_INTERNAL_BROWSER_URL";
    // The latest splash's listener, which also opens the notifications tapped after the splash
    private static INotificationClickListener notificationClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // One listener at a time: an earlier splash's would open each link once more
        if (notificationClickListener != null)
            OneSignal.getNotifications().removeClickListener(notificationClickListener);

        // Listener for notification click
        notificationClickListener = event -> {
            // Get the URL from the notification
            String notificationUrl = event.getNotification().getLaunchURL();

            if (notificationUrl != null)
            {
                // Flag to indicate that the link was opened, for the delayed task while it is pending
                // (once it ran the splash is finishing, and nothing would clear the flag)
                SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
                if (!isFinishing())
                    prefs.edit().putBoolean("openLink", true).apply();

                Intent intent;

                if (notificationUrl.contains("open_external=1"))
                {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(notificationUrl));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                else
                {
                    intent = new Intent(SplashActivity.this, HomeActivity.class);
                    intent.putExtra(OPEN_INTERNAL_BROWSER_URL, notificationUrl);
                }

                startActivity(intent);
                finish();
            }

        };

        //Add a notification click listener
        OneSignal.getNotifications().addClickListener(notificationClickListener);

        new Handler().postDelayed(() -> {
            SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
            boolean isLinkOpened = prefs.getBoolean("openLink", false);

            if (isLinkOpened)
                finish();
            else
            {
                Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                intent.setAction(getIntent().getAction());

                if (getIntent().getExtras() != null)
                    intent.putExtras(getIntent().getExtras());

                startActivity(intent);
                finish();
            }

            prefs.edit().putBoolean("openLink", false).apply();

        }, DELAY_MILLIS);

    }
}
