/*
 * Drives NotificationService by starting it with an explicit intent whose action names a command:
 * stop, buffering, playing or cancel. The buffering and playing commands also carry the audio URL
 * and a playlist flag as extras. Each call builds a fresh intent from the stored context, and
 * destroyNotification stops the service and then drops that context, so it belongs at the end of
 * the object's use.
 */
package com.evnotro.cadena.support;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evnotro.cadena.services.NotificationService;

/**
 * Que la clase interactue con el notificationService para todos los casos
 * de control de la notificación
 */
public final class WidgetNotification {

    /**
     * These action strings and extra keys are what each intent carries to NotificationService, so
     * the service side has to read the same values.
     */
    public static final String NOTIFICATION_MAIN_ACTION = "ar.com.cadena3.notification.action.main";
    public static final String NOTIFICATION_PREV_ACTION = "ar.com.cadena3.notification.action.prev";
    public static final String NOTIFICATION_NEXT_ACTION = "ar.com.cadena3.notification.action.next";
    public static final String NOTIFICATION_PLAY_ACTION = "ar.com.cadena3.notification.action.play";
    public static final String NOTIFICATION_BUFFER_ACTION = "ar.com.cadena3.notification.action.buffering";
    public static final String NOTIFICATION_STOP_ACTION = "ar.com.cadena3.notification.action.stop";
    public static final String NOTIFICATION_CANCEL_ACTION = "ar.com.cadena3.notification.action.cancel";
    public static final String NOTIFICATION_AUDIO_URL = "ar.com.cadena3.notification.audio.url";
    public static final String NOTIFICATION_IS_PLAYLIST = "ar.com.cadena3.notification.is.playlist";

    private static final String TAG = WidgetNotification.class.getName();

    /**
     * Both building and sending every intent depend on this context; it becomes null once
     * destroyNotification runs.
     */
    private Context mContext;
    /**
     * Constructor de la clase que solicita el contexto de la aplicación
     * @param context
     */
    public WidgetNotification(Context context) {
        mContext = context;
    }

    public void stopAndRemoveNotification() {
        Intent notification = getNotificationIntent();
        notification.setAction(NOTIFICATION_STOP_ACTION);
        mContext.startService(notification);
        Log.d(TAG, "stopAndRemoveNotification");
    }

    public void showNotificationInBuffering(String audioURL, boolean isPlaylist) {
        Intent notification = getNotificationIntent();
        notification.setAction(NOTIFICATION_BUFFER_ACTION);
        // The URL and playlist flag are sent with every buffering and playing command, so the
        // service gets the current audio each time rather than relying on an earlier one.
        notification.putExtra(NOTIFICATION_AUDIO_URL, audioURL);
        notification.putExtra(NOTIFICATION_IS_PLAYLIST, isPlaylist);
        mContext.startService(notification);
        Log.d(TAG, "showNotificationInBuffering");
    }
    public void showNotificationInPlaying(String audioURL, boolean isPlaylist) {
        Intent notification = getNotificationIntent();
        notification.setAction(NOTIFICATION_PLAY_ACTION);
        notification.putExtra(NOTIFICATION_AUDIO_URL, audioURL);
        notification.putExtra(NOTIFICATION_IS_PLAYLIST, isPlaylist);
        mContext.startService(notification);
        Log.d(TAG, "showNotificationInPlaying");
    }

    public void cancelNotification() {
        Intent notification = getNotificationIntent();
        notification.setAction(NOTIFICATION_CANCEL_ACTION);
        mContext.startService(notification);
        Log.d(TAG, "cancelNotification");
    }
    public void destroyNotification() {
        Intent notification = getNotificationIntent();
        // The intent names the same service class, so stopService reaches the instance the other
        // commands started, and no action is needed.
        mContext.stopService(notification);
        // After this line, no other method of this object should be called.
        mContext = null;
        Log.d(TAG, "destroyNotification");
    }
    /**
     * A new intent is made on each call so that the action and extras of one command never carry
     * over into the next.
     */
    private Intent getNotificationIntent() {
        return new Intent(mContext, NotificationService.class);
    }

}
