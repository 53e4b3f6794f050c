package com.ralvonor.mensajero.support;

import android.app.PendingIntent;
import android.content.Context;

import com.ralvonor.mensajero.models.ChatMessage;

/**
 * Shares its name with android.app.NotificationManager; use the full package name where both are
 * needed.
 */
public class NotificationManager {

    private NotificationManager() {

    }

    public static void createNotification(final Context context, final ChatMessage chatMessage,
                                          final PendingIntent pendingIntent, final int notificationId) {
    }
}
