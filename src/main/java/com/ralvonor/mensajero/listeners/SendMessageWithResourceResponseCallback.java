/*
 * Records the outcome of sending a message with an attached file on that message's database row,
 * found by id. Success stores the sent status and the returned resource URL in a single update.
 * Error sets the error status, so the long-press menu offers retry again.
 */
package com.ralvonor.mensajero.listeners;

import android.content.Context;
import android.util.Log;

import com.ralvonor.mensajero.config.MessageStatus;
import com.ralvonor.mensajero.support.DataBaseManager;
import com.ralvonor.mensajero.support.UploadResourceCallback;

public class SendMessageWithResourceResponseCallback implements UploadResourceCallback {

    private final static String TAG = SendMessageWithResourceResponseCallback.class.getName();

    /**
     * Only the context is kept. DataBaseManager is obtained inside each callback rather than at
     * construction.
     */
    private final Context mContext;
    private final String chatMessageId;

    public SendMessageWithResourceResponseCallback(Context mContext, String chatMessageId) {

        Log.d(TAG, "chatMessageId: " + chatMessageId);

        this.mContext = mContext;
        this.chatMessageId = chatMessageId;
    }

    @Override
    public void onSuccess(String resourceUrl) {

        DataBaseManager
                .getInstance(mContext)
                .updateStatusAndResourceURLChatMessageById(
                        chatMessageId,
                        MessageStatus.SENDED.toString(),
                        resourceUrl);
    }

    @Override
    public void onError() {

        DataBaseManager
                .getInstance(mContext)
                .updateStatusChatMessageById(
                        chatMessageId,
                        MessageStatus.ERROR.toString());
    }
}
