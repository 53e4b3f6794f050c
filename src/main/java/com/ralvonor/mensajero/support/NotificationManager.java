/*
 * Posts a single system notification for an incoming chat message. On Android O and later it first
 * registers the high-importance channel the notification needs, then builds the notification with
 * the app name as title, opening pendingIntent when tapped. Reusing a notificationId replaces the
 * earlier notification with that id.
 */
package com.ralvonor.mensajero.support;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ralvonor.mensajero.R;
import com.ralvonor.mensajero.models.ChatMessage;

public class NotificationManager {

    private static final String CHANNEL_ID = "mensajero";

    private NotificationManager() {

    }

    public static void createNotification(final Context context, final ChatMessage chatMessage,
                                          final PendingIntent pendingIntent, final int notificationId) {
        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications posted without a registered channel are not shown on O and later;
        // registering an existing channel id again does not create a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.mensajero_notification_channel),
                    android.app.NotificationManager.IMPORTANCE_HIGH));
        }
        // Media messages carry no text, so their type is shown instead.
        String text = chatMessage.getText() == null || chatMessage.getText().trim().isEmpty()
                ? chatMessage.getType() : chatMessage.getText();
        // setAutoCancel removes the notification once the user taps it and the content intent
        // fires.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_mensajero)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // A later call with the same notificationId updates this notification instead of adding a
        // new one.
        notificationManager.notify(notificationId, builder.build());
    }
}
