/*
 * Keeps a radio player notification in the foreground and reacts to commands sent as intent
 * actions. Buffer and play rebuild the notification and call startForeground. Next and prev
 * forward to the shared PlayerManager. Stop broadcasts an alarm-stop event, stops the player and
 * ends the service, while cancel only leaves the foreground and stops. The notification's buttons
 * are PendingIntents that start this same service with the stop, next or prev action, so each tap
 * comes back through onStartCommand. createNotification fills a collapsed and an expanded layout
 * and shows or hides their controls by the playing and playlist flags.
 */
package com.evnotro.cadena.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.ralvonor.playermanager.main.support.PlayerManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evnotro.cadena.R;
import com.evnotro.cadena.ui.HomeActivity;

public class NotificationService extends Service {
    public static final String CHANNEL_NAME = "Cadena3";
    /**
     * The same id is used to create the channel and to build each notification on Android 8 and
     * later.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "com.ralvonor";
    /**
     * Buffering posts under this id and playing under this id plus one, that is 202 and 203.
     */
    public static final int NOTIFICATION_ID = 202;
    private static final String TAG = NotificationService.class.getName();
    /**
     * Shared by every PendingIntent built here. They stay distinct because their intents differ in
     * target class or action.
     */
    private static final int REQUEST_CODE = 0;
    private static final int ARGB_COLOR = 0xFF666666;

    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle different action
        if(intent!=null) {
            // The intent can be null when the system recreates the service because of
            // START_STICKY, so a restart shows nothing until the next command arrives. Actions not
            // listed here fall through and are ignored.
            switch (intent.getAction()) {
                case "ar.com.cadena3.notification.action.cancel":
                    handleCancelAction();
                    break;
                case "ar.com.cadena3.notification.action.stop":
                    handleStopAction();
                    break;
                case "ar.com.cadena3.notification.action.play":
                    handlePlayAction(intent);
                    break;
                case "ar.com.cadena3.notification.action.buffering":
                    handleBufferAction(intent);
                    break;
                case "ar.com.cadena3.notification.action.next":
                    handleNextAction();
                    break;
                case "ar.com.cadena3.notification.action.prev":
                    handlePrevAction();
                    break;
            }
        }

        return START_STICKY;

    }

    /**
     * Goes through the cancel path, so the foreground notification is removed when the service is
     * destroyed.
     */
    public void onDestroy() {
       handleCancelAction();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleCancelAction() {
        Log.i(TAG, "Received NOTIFICATION_CANCEL_ACTION");
        // Passing true also removes the foreground notification.
        stopForeground(true);
        this.stopSelf();
    }
    /**
     * Broadcasts the alarm-stop event first, then stops playback, and only then leaves the
     * foreground and stops the service.
     */
    private void handleStopAction() {
        Log.i(TAG, "Received NOTIFICATION_STOP_ACTION");
        dismissAlarmDialog();
        stopRadio();
        handleCancelAction();
    }
    private void handleBufferAction(Intent intent) {
        Log.i(TAG, "Received NOTIFICATION_BUFFER_ACTION ");
        boolean isPlaylist=intent.getBooleanExtra("ar.com.cadena3.notification.is.playlist", false);
        // Any exception from building the notification or from startForeground is recorded in
        // Crashlytics and then swallowed.
        try {
            startForeground(NOTIFICATION_ID, createNotification(getString(R.string.notify_loading), false, isPlaylist));
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    private void handlePlayAction(Intent intent) {
        Log.i(TAG, "Received NOTIFICATION_PLAY_ACTION Intent");
        boolean isPlaylist=intent.getBooleanExtra("ar.com.cadena3.notification.is.playlist", false);
        // Posts under NOTIFICATION_ID + 1, which is 203, while buffering uses 202.
        startForeground(NOTIFICATION_ID + 1, createNotification(getString(R.string.notify_playing), true, isPlaylist));
    }

    private void handlePrevAction() {
        // Track changes go straight to the PlayerManager singleton, and the notification is not
        // rebuilt here.
        PlayerManager.getInstance(getApplicationContext()).previousTrack();

    }

    private void handleNextAction() {
        PlayerManager.getInstance(getApplicationContext()).nextTrack();
    }


    private void stopRadio(){
        PlayerManager.getInstance(getApplicationContext()).stop();
    }

    private void dismissAlarmDialog() {
        Log.d(TAG, "dismissAlarmDialog");
        // The broadcast is sent from a new thread, and its action name is read from the
        // ALARM_STOP_EVENT string resource.
        new Thread() {
            @Override
            public void run() {
                Intent intent = new Intent(getString(R.string.ALARM_STOP_EVENT));
                sendBroadcast(intent);
            }
        }.start();
    }

    /**
     * title becomes the content text and the status line of both layouts. isPlaying picks playing
     * or buffering controls, and isPlaylist decides whether prev and next take part.
     */
    private Notification createNotification(String title, Boolean isPlaying,Boolean isPlaylist) {
        PendingIntent pendingIntent = getPendingIntent();
        RemoteViews smallView = new RemoteViews(getPackageName(), R.layout.status_bar);
        RemoteViews bigView = new RemoteViews(getPackageName(), R.layout.status_bar_expanded);
        Bitmap icon = getBitmap();
        NotificationCompat.Builder builder;

        // From Android 8 (API 26) a notification needs a channel. Creating a channel again with
        // the same id does not add a second one. The channel's sound is cleared to null, so
        // updates make no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        CHANNEL_NAME , NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setSound(null,null);
                // Configure the notification channel.
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
            builder = new NotificationCompat.Builder(this,NOTIFICATION_CHANNEL_ID);

        } else {
            // Versions before 8 build without a channel id.
            builder = new NotificationCompat.Builder(this);
        }

        setBuilder(title, pendingIntent, icon, builder);

        // Both layouts show the app name above the title passed in.
        smallView.setTextViewText(R.id.status_bar_title, getString(R.string.app_name));
        smallView.setTextViewText(R.id.status_bar_status, title);

        bigView.setTextViewText(R.id.status_bar_expand_title, getString(R.string.app_name));
        bigView.setTextViewText(R.id.status_bar_expand_status, title);

        builderRemoteViews(isPlaying, isPlaylist, smallView, bigView, builder);

        return notificationBuilder(smallView, bigView, builder);

    }

    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setAction("ar.com.cadena3.notification.action.main");
        // REORDER_TO_FRONT brings an existing HomeActivity instance to the front instead of
        // starting a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // FLAG_UPDATE_CURRENT reuses one PendingIntent for this target and refreshes its extras.
        // Android 12 (API 31) and later need a mutability flag, so FLAG_IMMUTABLE is added there.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // HomeActivity is an activity, so it must be launched through getActivity
        return PendingIntent.getActivity(this,
                REQUEST_CODE,
                intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? flags | PendingIntent.FLAG_IMMUTABLE : flags);
    }

    private Bitmap getBitmap() {
        Resources res = getResources();
        Bitmap icon = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);
        // getDimension returns pixels as a float, and the cast truncates it. The launcher icon is
        // then scaled to the platform's large-icon size.
        int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
        int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);

        // A filter value of false scales without smoothing.
        return Bitmap.createScaledBitmap(icon, width, height, false);
    }

    /**
     * The notification is ongoing and auto-cancel is off, so the user cannot swipe it away, and
     * tapping it opens HomeActivity without dismissing it.
     */
    private void setBuilder(String title, PendingIntent pendingIntent, Bitmap icon, NotificationCompat.Builder builder) {
        // The color constant is ARGB: opaque gray, red, green and blue each 0x66 (102).
        builder.setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(getString(R.string.app_name))
                .setLargeIcon(icon)
                .setContentText(title)
                .setOngoing(true)
                .setAutoCancel(false)
                .setColor(ARGB_COLOR);
    }

    private void builderRemoteViews(Boolean isPlaying, Boolean isPlaylist, RemoteViews smallView, RemoteViews bigView, NotificationCompat.Builder builder) {
        // The pause action added below uses the stop intent, so pressing pause stops the radio and
        // ends the service.
        PendingIntent pendingStopAction = getPendingIntentClose();
        if (isPlaying) {
            builder.setSmallIcon(R.drawable.ic_stat_onesignal_default);


            // add pause button
            builder.addAction(new NotificationCompat.Action(R.drawable.player_pause,
                    getString(R.string.srt_pause), pendingStopAction));
            // The expanded text comes from the fixed playing or loading string, not from title.
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.notify_playing)));

            setupPlayingButtonsForNormalView(smallView,isPlaylist);
            setupPlayingButtonsForBigView(bigView,isPlaylist);
        } else {
            // Buffering!
            builder.setSmallIcon(R.drawable.ic_stat_onesignal_default);

            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.notify_loading)));

            setupBufferingButtonsForNormalView(smallView,isPlaylist);
            setupBufferingButtonsForBigView(bigView,isPlaylist);
        }
    }


    private void setupPlayingButtonsForNormalView(RemoteViews view , Boolean isPlaylist) {
        // While playing, the progress bar is hidden and stop is shown. Prev and next appear only
        // for playlists and are removed with GONE otherwise.
        PendingIntent pendingStopAction = getPendingIntentClose();
        view.setViewVisibility(R.id.status_bar_progressbar, View.GONE);
        view.setViewVisibility(R.id.status_bar_stop, View.VISIBLE);
        view.setOnClickPendingIntent(R.id.status_bar_stop, pendingStopAction);
        if (isPlaylist ) {
            view.setViewVisibility(R.id.status_bar_prev, View.VISIBLE);
            view.setViewVisibility(R.id.status_bar_next, View.VISIBLE);
            PendingIntent pendingPrevAction = getPendingIntentPrev();
            PendingIntent pendingNextAction = getPendingIntentNext();
            view.setOnClickPendingIntent(R.id.status_bar_prev, pendingPrevAction);
            view.setOnClickPendingIntent(R.id.status_bar_next, pendingNextAction);
        } else {
            // No next or prev button
            view.setViewVisibility(R.id.status_bar_prev, View.GONE);
            view.setViewVisibility(R.id.status_bar_next, View.GONE);
        }
    }

    private void setupPlayingButtonsForBigView(RemoteViews view , Boolean isPlaylist) {
        PendingIntent pendingStopAction = getPendingIntentClose();
        view.setViewVisibility(R.id.status_bar_expand_progressbar, View.GONE);
        view.setViewVisibility(R.id.status_bar_expand_stop, View.VISIBLE);
        view.setOnClickPendingIntent(R.id.status_bar_expand_stop, pendingStopAction);
        if (isPlaylist ) {
            // Prev and next buttons shown
            view.setViewVisibility(R.id.status_bar_expand_prev, View.VISIBLE);
            view.setViewVisibility(R.id.status_bar_expand_next, View.VISIBLE);
            PendingIntent pendingPrevAction = getPendingIntentPrev();
            PendingIntent pendingNextAction = getPendingIntentNext();

            view.setOnClickPendingIntent(R.id.status_bar_expand_prev, pendingPrevAction);
            view.setOnClickPendingIntent(R.id.status_bar_expand_next, pendingNextAction);
        } else {
            // No next or prev button
            view.setViewVisibility(R.id.status_bar_expand_prev, View.GONE);
            view.setViewVisibility(R.id.status_bar_expand_next, View.GONE);
        }
    }


    private void setupBufferingButtonsForNormalView(RemoteViews view , boolean isPlaylist) {
        view.setViewVisibility(R.id.status_bar_progressbar, View.VISIBLE);
        view.setViewVisibility(R.id.status_bar_stop, View.GONE);
        view.setViewVisibility(R.id.status_bar_prev, View.GONE);
        if (isPlaylist) {
            // For a playlist, next is INVISIBLE and keeps its space in the layout, while GONE for
            // a single stream removes it. Stop and prev are removed either way, so only the
            // progress bar shows during buffering.
            view.setViewVisibility(R.id.status_bar_next, View.INVISIBLE);
        } else {
            view.setViewVisibility(R.id.status_bar_next, View.GONE);
        }
    }

    private void setupBufferingButtonsForBigView(RemoteViews view , boolean isPlaylist) {
        view.setViewVisibility(R.id.status_bar_expand_progressbar, View.VISIBLE);
        view.setViewVisibility(R.id.status_bar_expand_stop, View.GONE);
        view.setViewVisibility(R.id.status_bar_expand_prev, View.GONE);
        if (isPlaylist) {
            view.setViewVisibility(R.id.status_bar_expand_next, View.INVISIBLE);
        } else {
            view.setViewVisibility(R.id.status_bar_expand_next, View.GONE);
        }
    }

    /**
     * Each control intent targets this service with its own action, so a tap is handled by
     * onStartCommand. FLAG_ONE_SHOT lets each PendingIntent be sent only once.
     */
    private PendingIntent getPendingIntentClose() {
        Intent intent = new Intent(this, NotificationService.class);
        intent.setAction("ar.com.cadena3.notification.action.stop");
        return buildPendingIntent(intent, PendingIntent.FLAG_ONE_SHOT);
    }

    private PendingIntent getPendingIntentNext() {
        Intent intent = new Intent(this, NotificationService.class);
        intent.setAction("ar.com.cadena3.notification.action.next");
        return buildPendingIntent(intent, PendingIntent.FLAG_ONE_SHOT);
    }

    private PendingIntent getPendingIntentPrev() {
        Intent intent = new Intent(this, NotificationService.class);
        intent.setAction("ar.com.cadena3.notification.action.prev");
        return buildPendingIntent(intent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * The second argument carries the base flags, and FLAG_IMMUTABLE is added on API 31 and later.
     * All three intents share request code 0, so only their actions tell them apart.
     */
    private PendingIntent buildPendingIntent(Intent intent, int oneShot) {
        return PendingIntent.getService(this,
                REQUEST_CODE,
                intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?  oneShot | PendingIntent.FLAG_IMMUTABLE  : oneShot);
    }

    /**
     * Builds the notification
     *
     * @return the notification
     */
    private Notification notificationBuilder(RemoteViews smallView, RemoteViews bigView, NotificationCompat.Builder builder) {
        // PRIORITY_MAX matters only before Android 8, because from 8 on the channel's importance
        // applies instead. On 8 and later the collapsed layout also serves as the expanded one, so
        // the settings on bigView show only on older versions.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setCustomBigContentView(smallView);
        } else {
            builder.setCustomBigContentView(bigView);
        }
        builder.setCustomContentView(smallView);

        return builder.build();
    }
}
