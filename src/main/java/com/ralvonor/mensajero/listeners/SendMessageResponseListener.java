/*
 * Receives the result of a text message request and records it on the message's database row. A
 * successful response sets the status to sent ("S"), and any Volley failure sets it to error
 * ("E"). Only the message id is kept, and the row is looked up by that id in each callback.
 */
package com.ralvonor.mensajero.listeners;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;
import com.ralvonor.commons.support.JsonObjectResponseListener;
import com.ralvonor.mensajero.config.MessageStatus;
import com.ralvonor.mensajero.support.DataBaseManager;

import org.json.JSONObject;

public class SendMessageResponseListener implements JsonObjectResponseListener {

    private final static String TAG = SendMessageResponseListener.class.getName();

    private final DataBaseManager dataBaseManager;
    private final String chatMessageId;

    public SendMessageResponseListener(Context context, String chatMessageId) {

        this.chatMessageId = chatMessageId;
        dataBaseManager = DataBaseManager.getInstance(context);
    }

    @Override
    public void onSuccess(JSONObject response) {

        Log.d(TAG, "SendMessageResponseListener - onResponse: " + response);

        Log.d(TAG, "onSuccess: " + chatMessageId);
        dataBaseManager
                .updateStatusChatMessageById(
                        chatMessageId,
                        MessageStatus.SENDED.toString());
    }

    @Override
    public void onFailure(VolleyError error) {

        Log.e(TAG, "SendMessageResponseListener - onFailure");

        // The error status makes ChatMessageMenuListener offer retry for this message on its next
        // long press.
        dataBaseManager
                .updateStatusChatMessageById(
                        chatMessageId,
                        MessageStatus.ERROR.toString());
    }
}
