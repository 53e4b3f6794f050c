/*
 * Static helpers for link routing and small UI tasks. Most boolean methods test a URI for a marker
 * substring. On a match they act on it and return true; otherwise they return false. Matching uses
 * contains, so the order a caller tries them in matters: a URI holding both "audio" and .mp4
 * passes openAudioUrl and openVideoUrl alike. Several handlers fall back to showDialog when no app
 * can take the intent. The transition methods post local broadcasts on the navigation-event action
 * for listeners in the app.
 */
package com.evnotro.cadena.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvonor.playermanager.main.pip.activities.PlayerActivity;
import com.ralvonor.playermanager.main.support.PlayerManager;
import com.evnotro.cadena.R;
import com.evnotro.cadena.config.Constants;
import com.evnotro.cadena.ui.HomeActivity;

public class ApplicationUtils {

    private static final String TAG = ApplicationUtils.class.getName();

    /**
     * The audio test needs this substring plus one of the two extensions below. The .mp4 extension
     * is also the whole video test.
     */
    private static final String CADENA_3_AUDIO = "audio";
    private static final String CADENA_3_MP4 = ".mp4";
    private static final String CADENA_3_MP3 = ".mp3";
    /**
     * This is the package that the internal browser helper binds to for pre-warming. If that
     * package is absent, the bind fails.
     */
    public static final String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";
    /**
     * These markers are searched for anywhere in the URI. For the external and internal markers,
     * the URI is then opened with the marker still in it.
     */
    public static final String OPEN_EXTERNAL = "open_external=1";
    public static final String OPEN_INTERNAL = "open_internal=1";
    public static final String OPEN_MENSAJERO = "mensajero=";

    /**
     * Picks the link scheme by probing for the store app. If its package info resolves, the
     * market: link is used; any exception, not only not-found, falls back to the web page. A
     * launch failure is only logged.
     */
    public static void openPlayStore(Activity activity, String packageName) {
        String url;
        try {
            activity.getPackageManager().getPackageInfo("com.android.vending", 0);
            url = "market://details?id=";
        } catch (Exception e) {
            url = "https://play.google.com/store/apps/details?id=";
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.d(TAG, "openPlayStore: ", e);
        }
    }

    /**
     * A package counts as installed when its info resolves. The GET_ACTIVITIES flag only asks for
     * extra detail and does not change the true or false answer.
     */
    public static boolean isAppInstalled(Activity activity, String appPackage) {
        PackageManager pm = activity.getPackageManager();
        try {
            pm.getPackageInfo(appPackage, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The prompt cannot be cancelled with back or an outside tap. The user must press Continuar,
     * which opens the store page for appPackage, or Cancelar, which only dismisses it.
     */
    public static void suggestDialog(final Activity activity, String msj, final String appPackage) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.app_name);
        builder.setMessage(msj);
        builder.setCancelable(false);

        builder.setPositiveButton("Continuar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openPlayStore(activity, appPackage);
                    }
                });

        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.show();
    }

    /**
     * If the input method service is unavailable, nothing happens.
     */
    public static void hideKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    public static boolean openAudioUrl(Context context, String uri) {
        try {
            if (uri.contains(CADENA_3_AUDIO) && (uri.contains(CADENA_3_MP3) || uri.contains(CADENA_3_MP4))) {
                new PlayAudioFromUrl(context).playAudio(uri);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "analyzeAudioUrl: ", e);
        }
        return false;
    }

    /**
     * Claims any URI containing .mp4. Current playback is stopped and the player is put in its PIP
     * state before the player activity starts. True is returned even when the activity cannot be
     * found, after the not-installed dialog is shown.
     */
    public static boolean openVideoUrl(Context context, String uri) {
        if (uri.contains(CADENA_3_MP4)) {
            Intent videoIntent = new Intent(context, PlayerActivity.class);
            videoIntent.putExtra("VIDEO_URL", uri);
            try {
                PlayerManager.getInstance(context).stop();
                PlayerManager.getInstance(context).setInPIP(true);

                context.startActivity(videoIntent);
            } catch (ActivityNotFoundException exception) {
                showDialog(context);
            }

            return true;
        } else {
            return false;
        }
    }

    public static boolean sharedViaWhatsapp(Context context, String uri) {
        if (uri.contains("whatsapp")) {
            // The link's text is URL-encoded; the message carries it decoded.
            String contentToShare = Uri.decode(uri.replace("whatsapp://send?text=", "Cadena 3 - Argentina\n"));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.setPackage("com.whatsapp");
            intent.putExtra(Intent.EXTRA_TEXT, contentToShare);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                showDialog(context);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * The whole URI goes to whatever app handles ACTION_VIEW for it. With no handler, the dialog
     * is shown and the URI still counts as handled.
     */
    public static boolean openExternalUrl(Context context, String uri) {
        if (uri.contains(OPEN_EXTERNAL)) {
            Intent externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            try {
                context.startActivity(externalIntent);
            } catch (ActivityNotFoundException exception) {
                showDialog(context);
            }
            return true;
        } else {
            return false;
        }
    }

    public static boolean openInternalBrowser(Context context, String uri) {
        if (uri.contains(OPEN_INTERNAL)) {
            openInternalUrl(context, uri);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the URI in a Custom Tab with the page title shown. The one-element arrays let the
     * anonymous connection write the client and session back into this method's locals. The
     * callback unbinds itself once it has warmed up the browser and created a session.
     */
    public static void openInternalUrl(final Context context, String uri) {
        final CustomTabsClient[] mCustomTabsClient = new CustomTabsClient[1];
        final CustomTabsSession[] mCustomTabsSession = new CustomTabsSession[1];

        CustomTabsServiceConnection customConn = new CustomTabsServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mCustomTabsClient[0] = null;
            }

            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                //Pre-warming
                mCustomTabsClient[0] = client;
                mCustomTabsClient[0].warmup(0L);

                mCustomTabsSession[0] = mCustomTabsClient[0].newSession(null);
                // Warmed up: the connection has done its work.
                context.unbindService(this);
            }

        };

        // A failed bind still holds the connection until it is unbound.
        if (!CustomTabsClient.bindCustomTabsService(context, CUSTOM_TAB_PACKAGE_NAME, customConn)) {
            context.unbindService(customConn);
        }

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(mCustomTabsSession[0]);
        builder.setShowTitle(true);

        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(context, Uri.parse(uri));
    }

    public static boolean openMensajero(Context context, String uri) {
        if (uri.contains(OPEN_MENSAJERO)) {
            try {
                String[] mensajeroArray = uri.split("=");
                if (mensajeroArray.length > 0) {
                    String mensajero = mensajeroArray[mensajeroArray.length - 1];
                    if (context instanceof HomeActivity) {
                        ((HomeActivity) context).openMensajero(mensajero);
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                Log.e(TAG, "openMensajero: ", e);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Posts the audio-main event id on the navigation-event action without waiting for any
     * receiver. It returns true whether or not one is registered.
     */
    public static boolean transitionToAudioMain(Context context) {
        Intent navigationIntent = new Intent("navigation-event");
        navigationIntent.putExtra("event", Constants.NAVIGATE_AUDIO_MAIN_EVT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(navigationIntent);
        return true;
    }

    public static boolean transitionToVideo(Context context) {
        Intent navigationIntent = new Intent("navigation-event");
        navigationIntent.putExtra("event", Constants.NAVIGATE_VIDEO_EVT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(navigationIntent);
        return true;
    }

    /**
     * Works like the one-argument version but nests the URI. Receivers must read it from the
     * Bundle under "bundle", key "url", not from a top-level extra.
     */
    public static boolean transitionToVideo(Context context, String uri) {
        Intent navigationIntent = new Intent("navigation-event");
        navigationIntent.putExtra("event", Constants.NAVIGATE_VIDEO_EVT);

        Bundle bundle = new Bundle();
        bundle.putString("url", uri);
        navigationIntent.putExtra("bundle", bundle);

        LocalBroadcastManager.getInstance(context).sendBroadcast(navigationIntent);
        return true;
    }

    /**
     * Shows the app-not-installed alert. The button's listener is empty because an AlertDialog
     * dismisses itself when a button is pressed. The color is set after show() because getButton
     * only returns the button once the dialog has been shown.
     */
    public static void showDialog(final Context context) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(R.string.app_not_install)
                .setPositiveButton(context.getString(R.string.delete_list_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(R.drawable.ic_launcher).create();

        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.primaryColorDark));
    }

}
