/*
 * Handles a tap on a chat message according to its type string. Audio is played by the shared
 * MediaPlayerManager, with the message holder registered to get playback callbacks. Video opens
 * the system viewer for local sources or a web-video intent for http sources. Images open
 * ViewImageActivity with the source as an extra. For video and image, a missing or empty source
 * shows an error message instead of opening anything.
 */
package com.ralvonor.mensajero.listeners;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ralvonor.commons.support.UserMessages;
import com.ralvonor.commons.utils.Utils;
import com.ralvonor.mensajero.R;
import com.ralvonor.mensajero.adapters.ChatMessageAdapterAbstract;
import com.ralvonor.mensajero.config.MessageType;
import com.ralvonor.mensajero.models.ChatMessage;
import com.ralvonor.mensajero.support.MediaPlayerManager;
import com.ralvonor.mensajero.ui.ViewImageActivity;

import java.io.File;

public class ChatMessageItemListener implements View.OnClickListener {

    private final static String TAG = ChatMessageItemListener.class.getName();

    private final ChatMessage chatMessage;
    private final Context mContext;
    /**
     * Passed to MediaPlayerManager as the playback listener, so this message's row gets the play,
     * buffering and stop callbacks.
     */
    private final ChatMessageAdapterAbstract.MessageHolder messageHolder;

    private static final String HTTP_PREFIX = "http";

    public ChatMessageItemListener(
            ChatMessage chatMessage,
            Context mContext,
            ChatMessageAdapterAbstract.MessageHolder messageHolder) {

        this.chatMessage = chatMessage;
        this.mContext = mContext;
        this.messageHolder = messageHolder;
    }

    @Override
    public void onClick(View v) {

        // Types are matched against MessageType's toString values. A message whose type is none of
        // these three, such as text, does nothing when tapped.
        if(chatMessage.getType().equals(MessageType.AUDIO.toString())){

            playAudio();
        } else if (chatMessage.getType().equals(MessageType.VIDEO.toString())) {

            openViewVideoActivity();
        } else if (chatMessage.getType().equals(MessageType.IMAGE.toString())) {

            openViewImageActivity();
        }
    }

    private void openViewImageActivity() {

        Log.d(TAG, "openViewImageActivity - " + chatMessage.getSrc());

        // A null or empty source is reported to the user as an open error rather than starting a
        // viewer with nothing to show.
        if(chatMessage.getSrc() != null && !chatMessage.getSrc().isEmpty()) {

            Intent intent = new Intent(mContext, ViewImageActivity.class);
            intent.putExtra("message_src", chatMessage.getSrc());
            mContext.startActivity(intent);
        } else {

            Log.e(TAG, "openViewImageActivity - Error");
            UserMessages.showOpenMessageError(mContext);
        }
    }

    private void openViewVideoActivity() {

        Log.d(TAG, "openViewVideoeActivity - " + chatMessage.getSrc());

        if(chatMessage.getSrc() != null && !chatMessage.getSrc().isEmpty()) {

            if(!chatMessage.getSrc().toLowerCase().startsWith(HTTP_PREFIX)) {

                openLocalVideoActivity();
            } else {

                openWebVideoActivity();
            }
        } else {

            Log.e(TAG, "openViewVideoActivity - Error");
            UserMessages.showOpenMessageError(mContext);
        }
    }

    private void openLocalVideoActivity() {

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // This method is only reached for video messages, so the image flag passed to
        // getFileFromUri is false here.
        File file = Utils.getFileFromUri(mContext,
                Uri.parse(chatMessage.getSrc()),
                chatMessage.getType().equals(MessageType.IMAGE.toString()));

        try {

            intent.setDataAndType(Uri.fromFile(file), "video/*");

            mContext.startActivity(intent);
        }catch (Exception e) {

            Log.e(TAG, "openLocalVideoActivity - Error: " + e);

            Toast
                    .makeText(
                            mContext,
                            R.string.str_error_playing_video,
                            Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private void openWebVideoActivity() {

        if (isLegacy()) {

            Intent openVideo = new Intent("com.ralvonor.commons.activity.playLegacyPlayerVideo");
            Bundle bundle = new Bundle();
            bundle.putString("com.cadena.commons.activity.LegacyVideoActivity.url", chatMessage.getSrc());
            openVideo.putExtras(bundle);
            mContext.startActivity(openVideo);
        } else {

            // The same string resource is used as the intent action and as the extra key holding
            // the video URL. The receiving activity must therefore read the URL under that key.
            Intent openVideo = new Intent(mContext.getResources().getString(R.string.INTENT_VIDEO));
            Bundle bundle = new Bundle();
            bundle.putString(mContext.getResources().getString(R.string.INTENT_VIDEO), chatMessage.getSrc());
            openVideo.putExtras(bundle);
            mContext.startActivity(openVideo);
        }
    }

    private void playAudio() {

        Log.d(TAG, "playLocalAudio - " + chatMessage.getSrc());

        // The listener is registered before playback starts, so the holder receives the callbacks
        // for this play request.
        final MediaPlayerManager mediaPlayerManager = MediaPlayerManager.getInstance(mContext);

        mediaPlayerManager.setOnStopListener(messageHolder);
        mediaPlayerManager.playAudioFromPathOrUrl(chatMessage.getSrc(), chatMessage.isMine());
    }

    private boolean isLegacy() {

        return false;
    }
}
