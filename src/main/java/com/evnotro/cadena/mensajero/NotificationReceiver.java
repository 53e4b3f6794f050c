/*
 * Handles incoming GCM push intents. A RECEIVE whose "type" extra is MENSAJERO has its JSON
 * "payload" parsed into a ChatMessage and stored through DataBaseManager. The message is then
 * either posted as a system notification or broadcast inside the app, and finally tracked through
 * AnalyticsHelper. The choice comes from isOpenApp: if HomeActivity is the base of the first
 * running task, the payload goes out as a package-limited broadcast; otherwise a notification
 * opens HomeActivity for the message's customer. Each step parses the payload again with Gson, so
 * the steps share no state, and intents with other actions fall through to GcmReceiver's own
 * handling.
 */
package com.evnotro.cadena.mensajero;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralvonor.commons.utils.AnalyticsHelper;
import com.ralvonor.commons.utils.Utils;
import com.ralvonor.mensajero.models.ChatMessage;
import com.ralvonor.mensajero.support.DataBaseManager;
import com.ralvonor.mensajero.support.NotificationManager;
import com.google.android.gms.gcm.GcmReceiver;
import com.google.gson.Gson;
import com.evnotro.cadena.BuildConfig;
import com.evnotro.cadena.R;
import com.evnotro.cadena.ui.HomeActivity;

import java.util.List;

public class NotificationReceiver extends GcmReceiver {

    //region Constants
    private static final String ACTION_GCM_PUSH_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * Action set on the notification's intent, so HomeActivity can tell a tap on a chat
     * notification from other launches.
     */
    public static final String ACTION_MENSAJERO_NOTIFICATION_RECEIVED = "com.evnotro.cadena.action.mensajero.notification.received";
    /**
     * Action of the in-app broadcast that notificateActivity sends when HomeActivity is in front;
     * the raw JSON payload travels under the key below.
     */
    public static final String MENSAJERO_NOTIFICATION_RECEIVER_EVENT = "mensajero.notification.receiver.event";
    public static final String MENSAJERO_NOTIFICATION_RECEIVER_PAYLOAD = "mensajero.notification.receiver.message.text";
    public static final int REQUEST_CODE = 0;
    private static final String TYPE = "type";
    private static final String TYPE_MENSAJERO = "MENSAJERO";
    private static final String PAYLOAD = "payload";
    private static final String TAG = NotificationReceiver.class.toString();
    //endregion

    @Override
    public void onReceive(Context context, Intent intent) {
        // A RECEIVE intent whose type is not MENSAJERO is consumed here and never reaches
        // super.onReceive.
        if (ACTION_GCM_PUSH_RECEIVE.equals(intent.getAction())) {

            Bundle extras = intent.getExtras();
            String type = extras.getString(TYPE);

            // The match is case-sensitive, and a missing type is skipped without error.
            if (type != null && type.equals(TYPE_MENSAJERO)) {
                String payload = extras.getString(PAYLOAD);
                // The message is stored before the notification or broadcast goes out, so it is in
                // the database by the time either is delivered.
                saveNewChatMessage(context, payload);
                showNotification(context, payload);
                // The event action is the EVENT_ACTION_MESSAGE_SEND string, a dot, the message
                // type, a dot and the customer; for example, type "text" and customer "c1" give
                // "<action>.text.c1".
                ChatMessage message = getMessagePayload(payload);
                AnalyticsHelper.track(context,
                        context.getString(R.string.EVENT_ACTION_MESSAGE_SEND) + "." + message.getType() + "." +
                                message.getCustomer(),
                        context.getString(R.string.EVENT_MESSAGE_SEND_LABEL) + " " + message.getCustomer());
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    private void showNotification(Context context, String payload) {
        if (!isOpenApp(context)) {
            createAndShowNotification(context, payload);
        } else {
            notificateActivity(context, payload);
        }
    }

    private Intent getNotificationIntent(ChatMessage message) {
        // HomeActivity opens this customer's chat for this action (HomeActivity.needToOpenMensajero).
        Intent intent = new Intent(ACTION_MENSAJERO_NOTIFICATION_RECEIVED);
        intent.setClassName(BuildConfig.APPLICATION_ID, HomeActivity.class.getName());
        intent.putExtra("customer", message.getCustomer());
        // NEW_TASK is required to start an activity from a receiver's non-activity context, and
        // CLEAR_TOP drops activities above an existing HomeActivity so that it gets the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private void createAndShowNotification(Context context, String payload) {
        ChatMessage message = getMessagePayload(payload);
        // Each notification's intent has its own request code, so a later one does not replace its customer.
        int notificationId = Utils.getNotificationId();
        // FLAG_UPDATE_CURRENT would only overwrite extras of a PendingIntent with the same request
        // code, which the per-notification id avoids; FLAG_IMMUTABLE stops the wrapped intent from
        // being filled in when it is sent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId,
                getNotificationIntent(message), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager.createNotification(context, message, pendingIntent, notificationId);
    }

    /**
     * A new Gson is made per call; Gson returns null for a null payload and throws
     * JsonSyntaxException for malformed JSON.
     */
    private ChatMessage getMessagePayload(String payload) {
        return new Gson().fromJson(payload, ChatMessage.class);
    }

    /**
     * Only the first task returned is checked, by its base activity's class name, compared
     * case-insensitively with HomeActivity's; an empty list gives false. getRunningTasks is
     * deprecated and on newer platform versions reports only the caller's own tasks.
     */
    private boolean isOpenApp(Context context) {
        boolean isOpen = false;

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        // The second iterator() starts over, so next() reads the same first entry that hasNext()
        // tested.
        if (taskInfo.iterator().hasNext()) {
            isOpen = HomeActivity.class.getCanonicalName().equalsIgnoreCase(
                    taskInfo.iterator().next().baseActivity.getClassName());
        }

        Log.d(TAG, "isOpenApp: " + isOpen);

        return isOpen;
    }

    private void notificateActivity(Context context, String payload) {
        Intent intent = new Intent(MENSAJERO_NOTIFICATION_RECEIVER_EVENT);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra(MENSAJERO_NOTIFICATION_RECEIVER_PAYLOAD, payload);
        context.sendBroadcast(intent);
    }

    private void saveNewChatMessage(Context context, String payload) {
        DataBaseManager.getInstance(context).saveNewChatMessage(getMessagePayload(payload));
    }
}
