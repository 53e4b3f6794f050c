/*
 * Binds Realm-managed chat messages to bubble rows, choosing the own-message or other-message
 * layout by whether each message is mine. The base adapter refreshes the list whenever the
 * RealmResults change, and this class reads rows from its own reference to the same collection.
 * Each bind pads the text so the time label fits, wires click and long-click listeners, and then
 * sets status icons and media views by message status and type. For audio rows, the holder
 * registers with the shared MediaPlayerManager as its stop listener, so playback callbacks can
 * switch the row's icon and spinner, and recycling hands the holder back to that manager.
 */
package com.ralvonor.mensajero.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvonor.mensajero.R;
import com.ralvonor.mensajero.config.MessageStatus;
import com.ralvonor.mensajero.config.MessageType;
import com.ralvonor.mensajero.interfaces.OnStopListener;
import com.ralvonor.mensajero.listeners.ChatMessageItemListener;
import com.ralvonor.mensajero.listeners.ChatMessageMenuListener;
import com.ralvonor.mensajero.models.ChatMessage;
import com.ralvonor.mensajero.support.MediaPlayerManager;

import io.realm.OrderedRealmCollection;

import me.himanshusoni.chatmessageview.ChatMessageView;

public class ChatMessageAdapterAbstract extends AbstractRealmRecyclerViewAdapter<ChatMessage, ChatMessageAdapterAbstract.MessageHolder> {

    private static final String ENTER = "\n";
    /**
     * Messages with this many trimmed characters or more are not padded and get a trailing newline
     * instead.
     */
    private static final int MAX_CHARACTERS = 28;
    private static final int MAX_SPACES_FOR_EMPTY_MESSAGE = 35;
    private static final int MAX_SPACES_FOR_MULTIMEDIA_MESSAGE = 40;
    private static final int MAX_SPACES_FOR_TEXT_MESSAGE = 20;
    /**
     * View-type codes returned by getItemViewType; onCreateViewHolder picks the layout by them,
     * and holder.getItemViewType() reuses them to decide whether the status icons apply.
     */
    private static final int MY_MESSAGE = 0;
    private static final int OTHER_MESSAGE = 1;
    private final Context mContext;
    private final OrderedRealmCollection<ChatMessage> mMessages;

    public ChatMessageAdapterAbstract(Context context, OrderedRealmCollection<ChatMessage> messages) {
        // Passing true makes the base adapter observe the collection when it is RealmResults and
        // call notifyDataSetChanged on every change.
        super(messages, true);
        mContext = context;
        mMessages = messages;
    }

    @Override
    public int getItemViewType(int position) {
        // Mine and other messages use different layouts, so the holder a row gets depends on this
        // value and not only on its position.
        return mMessages.get(position).isMine() ? MY_MESSAGE : OTHER_MESSAGE;
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        if (viewType == MY_MESSAGE) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_mine_message, viewGroup, false);
            return new MessageHolder(view);
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_other_message, viewGroup, false);
            return new MessageHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        ChatMessage chatMessage = mMessages.get(position);
        holder.tvMessage.setVisibility(View.VISIBLE);
        String messageAdjusted;

        // Pad short messages with spaces so the time label fits beside the text
        String currentMessage = chatMessage.getText().trim();
        // Example: a TEXT message "hola" (4 chars) gets 20 space strings appended, while an IMAGE
        // whose caption is "foto" gets 40 - 4 = 36; a caption with no text gets 35 regardless of
        // type.
        if (currentMessage.isEmpty()) {
            messageAdjusted = generateSpaces(MAX_SPACES_FOR_EMPTY_MESSAGE);
        } else if (currentMessage.length() < MAX_CHARACTERS) {
            int diferentCharacters = MAX_SPACES_FOR_MULTIMEDIA_MESSAGE - currentMessage.length();
            if (chatMessage.getType().equals(MessageType.TEXT.toString())) {
                // TEXT messages always get a fixed pad of 20 and not 40 minus the length, so a
                // text shorter than 28 chars is never padded to a uniform width.
                diferentCharacters = MAX_SPACES_FOR_TEXT_MESSAGE;
            }
            messageAdjusted = currentMessage.concat(generateSpaces(diferentCharacters));
        } else {
            messageAdjusted = currentMessage.concat(ENTER);
        }

        holder.tvMessage.setText(messageAdjusted);
        holder.tvTime.setText(chatMessage.getTimeMessage(mContext));
        // New listener objects are created on every bind, replacing those from the row this holder
        // showed before.
        holder.chatMessageView.setOnLongClickListener(new ChatMessageMenuListener(mMessages.get(position), mContext));
        holder.chatMessageView.setOnClickListener(new ChatMessageItemListener(mMessages.get(position), mContext, holder));
        updateMyMessage(holder, chatMessage);
    }

    @Override
    public void onViewRecycled(MessageHolder holder) {
        MediaPlayerManager mediaPlayerManager = MediaPlayerManager.getInstance(mContext);
        // Hands the holder back to the same shared manager that updateAudioMessage registers
        // holders with, so a reused holder is not left tied to an earlier audio row.
        mediaPlayerManager.removeIfImTheListener(holder);
    }

    /**
     * Builds the pad by appending the string resource R.string.space maxSpace times; 0 yields an
     * empty string.
     */
    private String generateSpaces(int maxSpace) {
        String spaces = "";
        for (int i = 0; i < maxSpace; i++) {
            spaces += mContext.getString(R.string.space);
        }
        return spaces;
    }

    private void updateMyMessage(MessageHolder holder, ChatMessage message) {
        // Status icons are only set on own-message rows; among them at most one of double check,
        // wait and error is shown, and a status matching none of the three hides all of them.
        if (holder.getItemViewType() == MY_MESSAGE) {
            int visibility = View.GONE;
            if (message.getStatus().equals(MessageStatus.SENDED.toString())) {
                visibility = View.VISIBLE;
            }
            holder.ivDoubleCheck.setVisibility(visibility);

            visibility = View.GONE;
            if (message.getStatus().equals(MessageStatus.PENDIENT.toString())) {
                visibility = View.VISIBLE;
            }
            holder.ivWait.setVisibility(visibility);

            visibility = View.GONE;
            if (message.getStatus().equals(MessageStatus.ERROR.toString())) {
                visibility = View.VISIBLE;
            }
            holder.ivError.setVisibility(visibility);

        }
        // A type matching none of the four leaves the image and progress views as the previous
        // bind set them.
        if (message.getType().equals(MessageType.TEXT.toString())) {
            updateTextMessage(holder);
        } else if (message.getType().equals(MessageType.IMAGE.toString())) {
            updateImageMessage(holder, message);
        } else if (message.getType().equals(MessageType.VIDEO.toString())) {
            updateVideoMessage(holder, message);
        } else if (message.getType().equals(MessageType.AUDIO.toString())) {
            updateAudioMessage(holder, message);
        }
    }

    /**
     * Text rows hide the media icon and the progress bar, which a recycled media row may have left
     * visible.
     */
    private void updateTextMessage(MessageHolder holder) {
        holder.ivImage.setVisibility(View.GONE);
        holder.uploadProgress.setVisibility(View.GONE);
    }

    private void updateImageMessage(MessageHolder holder, ChatMessage message) {
        holder.ivImage.setImageResource(R.drawable.ic_message_image);
        holder.ivImage.setVisibility(View.VISIBLE);
        // Only own rows show upload progress, and only while the message is pending.
        if (holder.getItemViewType() == MY_MESSAGE) {
            int visibility = View.GONE;
            if (message.getStatus().equals(MessageStatus.PENDIENT.toString())) {
                visibility = View.VISIBLE;
            }
            holder.uploadProgress.setVisibility(visibility);
        }
    }

    private void updateVideoMessage(MessageHolder holder, ChatMessage message) {
        holder.ivImage.setImageResource(R.drawable.ic_message_video);
        holder.ivImage.setVisibility(View.VISIBLE);
        if (holder.getItemViewType() == MY_MESSAGE) {
            int visibility = View.GONE;
            if (message.getStatus().equals(MessageStatus.PENDIENT.toString())) {
                visibility = View.VISIBLE;
            }
            holder.uploadProgress.setVisibility(visibility);
        }
    }

    private void updateAudioMessage(MessageHolder holder, ChatMessage message) {
        holder.ivImage.setImageResource(R.drawable.ic_audio_stoped);
        holder.ivImage.setVisibility(View.VISIBLE);
        if (holder.getItemViewType() == MY_MESSAGE) {
            int visibility = View.GONE;
            if (message.getStatus().equals(MessageStatus.PENDIENT.toString())) {
                visibility = View.VISIBLE;
            }
            holder.uploadProgress.setVisibility(visibility);
        }
        MediaPlayerManager mediaPlayerManager = MediaPlayerManager.getInstance(mContext);
        String currentMedia = mediaPlayerManager.getCurrentAudio();
        // When this message's src is the audio now held by the manager, the holder becomes its
        // stop listener, so the play, buffer and stop callbacks below update this row.
        if (currentMedia.equals(message.getSrc())) {
            mediaPlayerManager.setOnStopListener(holder);
        }
    }


    /**
     * Each holder keeps the views of one bubble and acts as the playback listener for its audio
     * row.
     */
    public class MessageHolder extends RecyclerView.ViewHolder implements OnStopListener{
        TextView tvMessage;
        TextView tvTime;
        ImageView ivImage;
        ChatMessageView chatMessageView;
        ImageView ivDoubleCheck;
        ImageView ivWait;
        ImageView ivError;
        ProgressBar uploadProgress;

        MessageHolder(View itemView) {
            super(itemView);
            tvMessage = (TextView) itemView.findViewById(R.id.tv_message);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
            ivImage = (ImageView) itemView.findViewById(R.id.iv_image);
            chatMessageView = (ChatMessageView) itemView.findViewById(R.id.chatMessageView);
            ivDoubleCheck = (ImageView) itemView.findViewById(R.id.iv_double_check);
            ivWait = (ImageView) itemView.findViewById(R.id.iv_wait);
            ivError = (ImageView) itemView.findViewById(R.id.iv_error);
            uploadProgress = (ProgressBar) itemView.findViewById(R.id.upload_progress);
        }

        @Override
        public void onPlay() {
            ivImage.setImageResource(R.drawable.ic_audio_playing);
            uploadProgress.setVisibility(View.GONE);
        }

        @Override
        public void onBuffering() {
            // While buffering, the stopped icon stays and the progress bar serves as the loading
            // indicator.
            ivImage.setImageResource(R.drawable.ic_audio_stoped);
            uploadProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStop() {
            ivImage.setImageResource(R.drawable.ic_audio_stoped);
            uploadProgress.setVisibility(View.GONE);
        }
    }
}
