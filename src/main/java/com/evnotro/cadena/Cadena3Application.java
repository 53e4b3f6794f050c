/*
 * Sets up app-wide services once, when the process starts. The constructor locks the app to the
 * light theme. attachBaseContext enables multidex, and onCreate starts OneSignal and creates the
 * Volley and player singletons.
 */
package com.evnotro.cadena;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import com.ralvonor.commons.support.VolleySingleton;
import com.ralvonor.playermanager.main.support.PlayerManager;
import com.onesignal.OneSignal;

public class Cadena3Application extends Application
{
    private static final String TAG = Cadena3Application.class.getName();

    public Cadena3Application()
    {
        super();
        // This runs in the constructor, before any activity exists, so every activity starts in
        // light mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    @Override
    protected void attachBaseContext(final Context context)
    {
        Log.d(TAG, "attachBaseContext");
        super.attachBaseContext(context);
        // This must run after super.attachBaseContext, once a base context exists, and before
        // classes from secondary dex files are loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        Log.d(TAG, "onCreate");
        super.onCreate();

        OneSignal.initWithContext(this);
        OneSignal.initWithContext(this, getString(R.string.ONESIGNAL_APP_ID));

        // Creating both singletons here means later getInstance calls reuse these instances.
        VolleySingleton.getInstance(this);
        PlayerManager.getInstance(this);

    }

}
