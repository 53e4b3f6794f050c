/*
 * Handles a long press on a chat message by showing a popup menu. The menu is anchored to the
 * right for the user's own messages and to the left for others. Its retry item is removed unless
 * the message is in error state. Delete stops audio if needed, removes the file of an own message,
 * then deletes the database row. Retry first marks the row pending, then either resends text
 * through RequestManager or uploads the attached file. The response listeners later set the row to
 * sent or error.
 */
package com.ralvonor.mensajero.listeners;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.ralvonor.commons.support.VolleyFragment;
import com.ralvonor.commons.utils.Utils;
import com.ralvonor.mensajero.R;
import com.ralvonor.mensajero.config.MessageStatus;
import com.ralvonor.mensajero.config.MessageType;
import com.ralvonor.mensajero.models.ChatMessage;
import com.ralvonor.mensajero.support.DataBaseManager;
import com.ralvonor.mensajero.support.MediaPlayerManager;
import com.ralvonor.mensajero.support.RequestManager;

import java.io.File;
import java.net.URI;

public class ChatMessageMenuListener implements
        View.OnLongClickListener,
        PopupMenu.OnMenuItemClickListener {

    private final static String TAG = ChatMessageMenuListener.class.getName();

    private final Context mContext;
    private final ChatMessage chatMessage;
    /**
     * Obtained once through getInstance and shared by delete, retry and the error fallback.
     */
    private final DataBaseManager dataBaseManager;

    public ChatMessageMenuListener(ChatMessage chatMessage, Context context) {
        mContext = context;
        this.chatMessage = chatMessage;
        dataBaseManager = DataBaseManager.getInstance(context);
    }

    @Override
    public boolean onLongClick(View v) {

        PopupMenu popup = new PopupMenu(mContext, v, chatMessage.isMine() ? Gravity.RIGHT : Gravity.LEFT);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.chatmessage_menu, popup.getMenu());

        // Retry stays only when the status equals "E". Pending ("P") and sent ("S") messages lose
        // the item, so a message cannot be resent while it is in flight or after it has been
        // delivered.
        if (!chatMessage.getStatus().equals(MessageStatus.ERROR.toString())) {

            popup.getMenu().removeItem(R.id.chat_retry);
        }

        popup.setOnMenuItemClickListener(this);

        popup.show();

        // Returning true consumes the long press, so a normal click is not also delivered for the
        // same gesture.
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        if (item.getItemId() == R.id.chat_delete) {

            // The file and playback are handled before the row is deleted. The row is deleted even
            // if file removal fails, because that failure is only logged.
            deleteMyAudio();

            dataBaseManager.deleteMessageById(chatMessage.getId());

            return true;
        } else if (item.getItemId() == R.id.chat_retry) {

            retrySendMessage();

            return true;
        }

        // Items other than delete and retry return false so the menu can handle them elsewhere.
        return false;
    }

    private void deleteMyAudio() {

        if(chatMessage.getType().equals(MessageType.AUDIO.toString())) {

            MediaPlayerManager mediaPlayerManager =
                    MediaPlayerManager.getInstance(mContext);

            // stopAudio is called for any audio message, whether or not this particular one is
            // playing.
            mediaPlayerManager.stopAudio();
        }

        // Only the user's own messages have their source file removed. The src must be an absolute
        // file-scheme URI string; otherwise URI.create or the File constructor throws, and that
        // error is only logged.
        if(chatMessage.isMine()) {

            try {

                Utils.deleteAudioFile(new File(URI.create(chatMessage.getSrc())));
            } catch (Exception e) {

                Log.e(TAG, "onMenuItemClick - chat delete: Error " + e);
            }
        }
    }

    private void retrySendMessage() {

        // Sending starts only if the status update to pending returns true. A false return skips
        // sending entirely.
        if (dataBaseManager.updateStatusChatMessageById(chatMessage.getId(), MessageStatus.PENDIENT.toString())) {

            // Only text goes through the plain JSON request; every other type is sent as an upload
            // with its file.
            if(chatMessage.getType().equals(MessageType.TEXT.toString())) {

                sendMessage();
            } else {

                sendMessageWithResource();
            }
        }
    }

    private void sendMessage() {

        Log.d(TAG, "sendMessage: " + chatMessage.getId());

        // The listener keeps only the message id. It is wrapped in VolleyFragment's success and
        // error adapters so that either outcome updates that row.
        SendMessageResponseListener sendMessageResponseListener = new SendMessageResponseListener(
                mContext,
                chatMessage.getId());

        RequestManager
                .getInstance(mContext)
                .sendMessage(
                        new VolleyFragment.JSONObjectListenerInternal(sendMessageResponseListener),
                        new VolleyFragment.ResponseErrorListenerInternal(sendMessageResponseListener),
                        chatMessage);
    }

    private void sendMessageWithResource() {

        SendMessageWithResourceResponseCallback sendMessageWithResourceResponseCallback
                = new SendMessageWithResourceResponseCallback(mContext, chatMessage.getId());

        RequestManager requestManager = RequestManager.getInstance(mContext);

        // The image flag tells getFileFromUri whether the message is an image. A null file skips
        // the upload and sets the row straight back to error, so retry is offered again on the
        // next long press.
        File file = Utils.getFileFromUri(mContext,
                Uri.parse(chatMessage.getSrc()),
                chatMessage.getType().equals(MessageType.IMAGE.toString()));

        if(file != null) {

            requestManager.sendMessageWithResource(file,
                    sendMessageWithResourceResponseCallback,
                    chatMessage);
        } else {

            Log.e(TAG, "sendMessageWithResource - Error");

            dataBaseManager
                    .updateStatusChatMessageById(
                            chatMessage.getId(),
                            MessageStatus.ERROR.toString());
        }
    }
}
