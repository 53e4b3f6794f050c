/*
 * A RecyclerView adapter that lists live radio and video entries, mirrors the player's state on
 * each row, and turns taps into play, stop or video-launch actions. Both constructors register the
 * adapter as a player state listener, so the owner must later call unregisterReceivers. Audio
 * flows from a tap through playAudio into the player manager, and back through stateChanged, which
 * sets the playing and buffering flags on the items and triggers a rebind. On delay entries, a
 * long press pauses the player while held; on release it resumes, and the held time is added to a
 * running total kept in shared preferences. That total is reset to zero whenever playback stops.
 */
package com.evnotro.cadena.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralvonor.commons.utils.AnalyticsHelper;
import com.ralvonor.playermanager.main.interfaces.PlayerStateListener;
import com.ralvonor.playermanager.main.support.PlayerItem;
import com.ralvonor.playermanager.main.support.PlayerManager;
import com.ralvonor.playermanager.main.support.PlayerState;
import com.evnotro.cadena.R;
import com.evnotro.cadena.adapter.ui.OpenRadioInfo;
import com.evnotro.cadena.listItem.EnvivoItem;
import com.evnotro.cadena.ui.RadiosPanelFragment;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Adapter and player state listener at once; the row flags rendered in onBindViewHolder are
 * written only by the stateChanged handlers.
 */
public class RadioPanelAdapter extends RecyclerView.Adapter<RadioPanelAdapter.RadioItemViewHolder> implements PlayerStateListener {

    private static final String TAG = RadioPanelAdapter.class.getCanonicalName();
    private static final String HH_MM_SS = "HH:mm:ss";
    private static final String GMT = "GMT";
    private static final int INIT_TIME = 0;
    private static final String NOTHING = "";
    /**
     * Fully qualified activity class name used to build an explicit ComponentName in
     * startVideoActivity; it is resolved against the application package.
     */
    private static final String VIDEO_ACTIVITY = "com.ralvonor.commons.activity.ExoPlayerVideoActivity";

    /**
     * The caller's list reference is kept as is, not copied, and its items are mutated in place by
     * the state handlers.
     */
    private List<EnvivoItem> envivoItems = new LinkedList<>();

    /**
     * Long-press timing state lives on the adapter, not on a row, so all rows share one press at a
     * time.
     */
    private boolean isTouchButtonLongPressed;
    private long lastDown;
    private long keyPressedDuration;

    /**
     * Set only by the fragment constructor; while null, rows keep their inflated sizes because
     * adjustHolderItemViewSize is skipped.
     */
    private WeakReference<RadiosPanelFragment> radiosPanelFragment;
    private final WeakReference<Context> context;
    private final WeakReference<OpenRadioInfo> openRadioInfo;
    /**
     * In-memory copy of the hide-dialog choice; the checkbox writes it before the choice is
     * persisted.
     */
    private boolean hideDelayMessage = false;
    private static final String HIDE_DELAY_MESSAGE_PREFERENCE = "HIDE_DELAY_MESSAGE_PREFERENCE";
    private static final String HIDE_DELAY_MESSAGE = "HIDE_DELAY_MESSAGE";

    /**
     * Registration happens here, so every instance must be paired with an unregisterReceivers
     * call.
     */
    public RadioPanelAdapter(Context context, OpenRadioInfo openRadioInfo) {
        this.isTouchButtonLongPressed = false;
        this.context = new WeakReference<>(context);
        this.openRadioInfo = new WeakReference<>(openRadioInfo);
        this.registerReceivers();
    }

    /**
     * The fragment serves as both context source and OpenRadioInfo target; its context is captured
     * once, so it should be attached at this point.
     */
    public RadioPanelAdapter(RadiosPanelFragment radiosPanelFragment) {
        this.isTouchButtonLongPressed = false;
        this.radiosPanelFragment = new WeakReference<>(radiosPanelFragment);
        this.context = new WeakReference<>(radiosPanelFragment.getContext());
        this.openRadioInfo = new WeakReference<>(radiosPanelFragment);
        this.registerReceivers();
    }

    /**
     * Rebinds every row; call updateAudioState afterwards if the new items must reflect the
     * current player state.
     */
    public void setEnvivoItems(List<EnvivoItem> envivoItems) {
        this.envivoItems = envivoItems;
        this.notifyDataSetChanged();
    }

    /**
     * The position is an index into the current list, so it must be rebound after the list
     * changes.
     */
    public void openRadioInfo(int position) {
        openRadioInfo.get().openRadioInfo(this.envivoItems.get(position));
    }

    @NonNull
    @Override
    public RadioItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(this.context.get()).inflate(R.layout.radio_panel_item, parent, false);
        return new RadioItemViewHolder(view);
    }

    /**
     * Maps each player state onto the item flags, then rebinds through the handlers; any state not
     * listed is treated like stopped.
     */
    @Override
    public void stateChanged(PlayerState state) {
        PlayerManager playerManager = PlayerManager.getInstance(this.context.get());

        // Updates are ignored while the player is paused, which is why a long-press pause leaves
        // the row showing as playing rather than stopped.
        if (playerManager.isPaused()) {
            return;
        }

        // The current source URL is matched against each item's url to find the row to mark.
        String radioUrl = playerManager.getCurrentSource();

        switch (state) {
            case buffering:
                handleStateBuffering(radioUrl);
                break;
            case playing:
                handleStatePlaying(radioUrl);
                break;
            case paused:
                break;
            case stopped:
                handleStateStopped();
                break;
            default:
                handleStateStopped();

        }
    }

    private void registerReceivers() {
        PlayerManager.getInstance(this.context.get()).addPlayerStateListener(this);
    }

    public void unregisterReceivers() {
        PlayerManager.getInstance(this.context.get()).removePlayerStateListener(this);
    }

    /**
     * Re-applies the player's present state to the rows, for example after setEnvivoItems has
     * replaced the list.
     */
    public void updateAudioState() {
        stateChanged(PlayerManager.getInstance(this.context.get()).getState());
    }

    /**
     * Holders are reused, so defaults are reset first (spinner hidden, button shown, hint
     * invisible) before one of three cases applies: buffering, playing or idle.
     */
    @Override
    public void onBindViewHolder(@NonNull final RadioItemViewHolder holder, final int position) {
        holder.titleRadio.setText(this.envivoItems.get(position).getTitleRadio());
        holder.descriptionRadio.setText(this.envivoItems.get(position).getDescriptionRadio());

        holder.nombreCadena.setText(this.envivoItems.get(position).getNombreCadena());
        // An empty chain name hides its label; an empty info URL hides the info icon below.
        holder.nombreCadena.setVisibility(this.envivoItems.get(position).getNombreCadena().equals(NOTHING) ? View.GONE : View.VISIBLE);

        holder.radioInfo.setVisibility(this.envivoItems.get(position).getRadioInfoUrl().equals(NOTHING) ? View.GONE : View.VISIBLE);

        // Images load only while the context is still referenced, with a placeholder shown until
        // Glide finishes.
        if(context.get() != null) {

            Glide.with(context.get())
                    .load(this.envivoItems.get(position).getImageUrl())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.radio_panel_placeholder))
                    .into(holder.radioItemImage);
        }

        setRadioItemListeners(holder, position);
        setRadioItemUIState(holder, View.GONE, View.VISIBLE);
        holder.mTextLongClick.setVisibility(View.INVISIBLE);

        if (this.envivoItems.get(position).isBuffering()) {
            setRadioItemUIState(holder, View.VISIBLE, View.GONE);
        } else if (this.envivoItems.get(position).isPlaying()) {
            // Playing rows get the pause icon, and delay rows also get the accumulated delay text.
            setPauseIconToRadioItem(holder, position);
        } else {
            setPlayIconToRadioItem(holder, position);
            // Idle rows clear any leftover delay text and hide the long-press hint.
            setRadioDelayItemUIState(holder, View.GONE, NOTHING, View.INVISIBLE);
        }

        // Only adapters built from the fragment resize their rows.
        if (this.radiosPanelFragment != null && this.radiosPanelFragment.get() != null) {
            adjustHolderItemViewSize(holder);
        }
    }

    /**
     * Sizes each row from dimension resources: row width is screen width minus a left padding
     * scaled by density. For example, a padding of 16 with density 2.0 gives 32, so a 1080 px
     * screen yields 1048.
     */
    private void adjustHolderItemViewSize(RadioItemViewHolder holder) {

        int playContainerWidth = (int) this.context.get().getResources().getDimension(R.dimen.radio_panel_play_width_full);
        int imageContainerWidth = (int)this.context.get().getResources().getDimension(R.dimen.radio_panel_image_width_full);
        float marginBottomImage = this.context.get().getResources().getDimension(R.dimen.radio_panel_image_margin_bottom_full);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        imageParams.bottomMargin = (int) marginBottomImage;

        //px padding and margin
        float scale = this.context.get().getResources().getDisplayMetrics().density;
        // A list with a single item uses the one-item padding resource.
        int leftPadding = (int) (this.envivoItems.size() > 1 ?
                this.context.get().getResources().getDimension(R.dimen.radio_item_padding_left) : this.context.get().getResources().getDimension(R.dimen.radio_item_padding_left_one));
        int leftPaddingPx = (int) (leftPadding * scale);

        int widthScreen = this.context.get().getResources().getDisplayMetrics().widthPixels;

        holder.itemView.requestLayout();
        // The image container first gets a fresh MATCH_PARENT set with the bottom margin; its
        // width is then overwritten below, leaving a fixed width, full height and that margin.
        holder.imageContainer.setLayoutParams(imageParams);
        holder.itemView.getLayoutParams().width = widthScreen - leftPaddingPx;
        holder.playStopContainer.getLayoutParams().width = playContainerWidth;
        holder.imageContainer.getLayoutParams().width = imageContainerWidth;
    }

    /**
     * Sets the delay label's visibility and text together with the long-press hint's visibility.
     */
    private void setRadioDelayItemUIState(RadioItemViewHolder holder, int delayVisibility, String text, int longClickMessageVisibility) {
        holder.mDelayTime.setVisibility(delayVisibility);
        holder.mDelayTime.setText(text);
        holder.mTextLongClick.setVisibility(longClickMessageVisibility);
    }

    /**
     * Switches between the buffering spinner and the play/stop button.
     */
    private void setRadioItemUIState(RadioItemViewHolder holder, int buffering, int playStopButton) {
        holder.buffering.setVisibility(buffering);
        holder.playStopButton.setVisibility(playStopButton);
    }

    /**
     * Looks up every row child view once per inflated row, so binding avoids repeated findViewById
     * calls.
     */
    static class RadioItemViewHolder extends RecyclerView.ViewHolder {

        final View myView;
        final ImageView playStopButton;
        final ProgressBar buffering;
        final TextView titleRadio;
        final TextView descriptionRadio;
        final TextView nombreCadena;
        final TextView mDelayTime;
        /**
         * Progress bar shown in place of the play/stop button while a long press holds playback
         * paused.
         */
        final ProgressBar rewind;
        final TextView mTextLongClick;
        final ImageView radioItemImage;
        final LinearLayout playStopContainer;
        final LinearLayout imageContainer;
        final ImageView radioInfo;

        RadioItemViewHolder(View v) {
            super(v);
            myView = v;
            playStopButton = v.findViewById(R.id.play_stop_button);
            buffering = v.findViewById(R.id.item_buffering);
            titleRadio = v.findViewById(R.id.title_radio);
            descriptionRadio = v.findViewById(R.id.description_radio);
            nombreCadena = v.findViewById(R.id.nombre_cadena);
            mDelayTime = v.findViewById(R.id.text_delay_time);
            rewind = v.findViewById(R.id.item_rewind);
            mTextLongClick = v.findViewById(R.id.text_touch_long_click);
            radioItemImage = v.findViewById(R.id.radio_item_image);
            playStopContainer = v.findViewById(R.id.play_stop_container);
            imageContainer = v.findViewById(R.id.radio_item_image_container);
            radioInfo = v.findViewById(R.id.radio_info);
        }
    }

    /**
     * Detaching the root listeners keeps a recycled view from firing actions for the position it
     * was last bound to.
     */
    @Override
    public void onViewRecycled(RadioItemViewHolder holder) {
        holder.myView.setOnClickListener(null);
        holder.myView.setOnLongClickListener(null);
        holder.myView.setOnTouchListener(null);
    }

    /**
     * New listeners are built on each bind with the position captured; long-click and touch
     * handling are attached only to delay items.
     */
    private void setRadioItemListeners(RadioItemViewHolder holder, int position) {

        RadioPanelItemListener listener = new RadioPanelItemListener(this, holder);
        listener.setItemPosition(position);

        RadioPanelInfoItemListener infoItemListener = new RadioPanelInfoItemListener(this);
        infoItemListener.setItemPosition(position);

        holder.radioInfo.setOnClickListener(infoItemListener);
        holder.myView.setOnClickListener(listener);

        if (this.envivoItems.get(position).isDelay()) {
            holder.myView.setOnLongClickListener(listener);
            holder.myView.setOnTouchListener(listener);
        }
    }

    /**
     * Icon precedence: live video first, then delay, then the plain live icon.
     */
    private void setPlayIconToRadioItem(RadioItemViewHolder holder, int position) {
        EnvivoItem currentEnvivoItem = this.envivoItems.get(position);
        if (currentEnvivoItem.isLiveVideo()) {
            holder.playStopButton.setImageResource(R.mipmap.videos_ico);
        } else if (currentEnvivoItem.isDelay()) {
            holder.playStopButton.setImageResource(R.mipmap.ic_delay_play);
        } else {
            holder.playStopButton.setImageResource(R.mipmap.envivo_ico);
        }

    }

    /**
     * For a playing delay item, a nonzero stored delay shows the delay-pause icon and the
     * formatted total (95000 ms shows as 00:01:35); a zero total shows the main delay-pause icon.
     */
    private void setPauseIconToRadioItem(RadioItemViewHolder holder, int position) {
        if (this.envivoItems.get(position).isDelay()) {
            if (getTotalTimeDelay() != 0) {
                holder.playStopButton.setImageResource(R.mipmap.ic_delay_pause);
                String timeDelay = convertTime(getTotalTimeDelay());
                holder.mDelayTime.setVisibility(View.VISIBLE);
                holder.mDelayTime.setText(timeDelay);

            } else {
                holder.playStopButton.setImageResource(R.mipmap.ic_delay_pause_main);
            }
            holder.mTextLongClick.setVisibility(View.VISIBLE);
        } else {
            holder.playStopButton.setImageResource(R.mipmap.pausa_ico);
            holder.mTextLongClick.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Formats a millisecond count as HH:mm:ss in GMT so the epoch offset reads as a duration, e.g.
     * 3723000 gives 01:02:03. HH is the hour of the day, so 25 hours (90000000 ms) shows as
     * 01:00:00.
     */
    private String convertTime(long time) {
        SimpleDateFormat timeFormat = new SimpleDateFormat(HH_MM_SS, Locale.US);
        Date date = new Date(time);
        timeFormat.setTimeZone(TimeZone.getTimeZone(GMT));
        return timeFormat.format(date);
    }

    /**
     * Reads the accumulated delay from the preference file named by a resource string, defaulting
     * to 0. Any exception, such as a cleared context reference, is logged and also yields 0.
     */
    private long getTotalTimeDelay() {
        try {
            SharedPreferences shared = this.context.get().getSharedPreferences(this.context.get().getString(R.string.preference_delay_key), Context.MODE_PRIVATE);
            return shared.getLong(this.context.get().getString(R.string.saved_delay), INIT_TIME);
        } catch (Exception e) {
            Log.e(TAG, "getTotalTimeDelay - Error: ", e);
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        return this.envivoItems.size();
    }

    /**
     * Per-row listener for tap, long-press and touch; it holds weak references, so the adapter and
     * holder may be gone when it fires.
     */
    private static class RadioPanelItemListener implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

        private int itemPosition;
        private WeakReference<RadioPanelAdapter> radioPanelAdapter;
        private WeakReference<RadioItemViewHolder> holder;

        RadioPanelItemListener(RadioPanelAdapter radioPanelAdapter, RadioItemViewHolder holder) {
            this.radioPanelAdapter = new WeakReference<>(radioPanelAdapter);
            this.holder = new WeakReference<>(holder);
        }

        void setItemPosition(int itemPosition) {
            this.itemPosition = itemPosition;
        }

        @Override
        public void onClick(View v) {
            try {
                // A stale position or a cleared adapter reference throws here, and the catch logs
                // it instead of crashing.
                EnvivoItem envivoItem = this.radioPanelAdapter.get().envivoItems.get(this.itemPosition);
                if (envivoItem.isLiveVideo()) {
                    this.radioPanelAdapter.get().playLiveVideo(envivoItem);
                } else {
                    playLiveAudio(envivoItem);
                }
            } catch (Exception e) {
                Log.e(TAG, "onClick: ", e);
            }

        }

        /**
         * Delay items go through the optional warning dialog before playback; other items toggle
         * playback at once.
         */
        private void playLiveAudio(EnvivoItem envivoItem) {

            if (envivoItem.isDelay()) {
                this.radioPanelAdapter.get().showDelayMessage(envivoItem);
            } else {
                this.radioPanelAdapter.get().playAudio(envivoItem);
            }
        }

        /**
         * Resets the recorded press duration when the player is playing, then attempts the pause;
         * returning true consumes the long click only when a pause happened.
         */
        @Override
        public boolean onLongClick(View v) {
            if (PlayerManager.getInstance(this.radioPanelAdapter.get().context.get()).getState().equals(PlayerState.playing))
                this.radioPanelAdapter.get().keyPressedDuration = INIT_TIME;
            return pauseAudio();
        }

        /**
         * The event is forwarded to the view itself so that click and long-click detection keep
         * working, since returning true consumes it here.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            view.onTouchEvent(event);
            // Release or cancel after a long-press pause resumes playback and records the held
            // time; the flag keeps ordinary taps from running this.
            if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && this.radioPanelAdapter.get().isTouchButtonLongPressed) {
                handleLongTouchEvent();
                trackDelayEvent();
                return false;
            }
            return true;
        }

        /**
         * Pauses only a delay item that is playing: it swaps the button for the rewind spinner,
         * hides the delay text and hint, sets the pressed flag and stamps the press start time.
         */
        private boolean pauseAudio() {
            EnvivoItem envivoItem = this.radioPanelAdapter.get().envivoItems.get(this.itemPosition);
            if (envivoItem.isDelay() && envivoItem.isPlaying()) {

                PlayerManager.getInstance(this.radioPanelAdapter.get().context.get()).pause();

                this.holder.get().playStopButton.setVisibility(View.GONE);
                this.holder.get().rewind.setVisibility(View.VISIBLE);
                this.radioPanelAdapter.get().isTouchButtonLongPressed = true;
                this.radioPanelAdapter.get().startTimeDelay();

                this.holder.get().mDelayTime.setVisibility(View.INVISIBLE);
                this.holder.get().mTextLongClick.setVisibility(View.INVISIBLE);
                return true;
            }
            return false;
        }

        /**
         * Restores the row, resumes playback and adds the held time to the stored total. For
         * example, a 4000 ms hold on a stored 10000 gives 14000, saved and shown as 00:00:14.
         */
        private void handleLongTouchEvent() {
            this.holder.get().playStopButton.setImageResource(R.mipmap.ic_delay_pause);

            this.holder.get().playStopButton.setVisibility(View.VISIBLE);
            this.holder.get().rewind.setVisibility(View.GONE);
            this.radioPanelAdapter.get().isTouchButtonLongPressed = false;
            PlayerManager.getInstance(this.radioPanelAdapter.get().context.get()).resume();
            long currentTime = System.currentTimeMillis();
            // The previous total is read before saveTotalTimeDelay overwrites it, so each hold is
            // added exactly once.
            this.radioPanelAdapter.get().keyPressedDuration = (currentTime - this.radioPanelAdapter.get().lastDown) + this.radioPanelAdapter.get().getTotalTimeDelay();
            String stringTime = this.radioPanelAdapter.get().convertTime(this.radioPanelAdapter.get().keyPressedDuration);

            this.radioPanelAdapter.get().saveTotalTimeDelay(this.radioPanelAdapter.get().keyPressedDuration);

            this.radioPanelAdapter.get().setRadioDelayItemUIState(this.holder.get(), View.VISIBLE, stringTime, View.VISIBLE);
        }

        /**
         * The analytics label is the resource label, a space, then the title with spaces turned
         * into underscores, so "Radio Uno" becomes "Radio_Uno".
         */
        private void trackDelayEvent() {
            EnvivoItem currentEnvivoItem = this.radioPanelAdapter.get().envivoItems.get(this.itemPosition);
            AnalyticsHelper.track(this.radioPanelAdapter.get().context.get(),
                    this.radioPanelAdapter.get().context.get().getString(R.string.EVENT_ACTION_AUDIO_PLAY_DELAY),
                    this.radioPanelAdapter.get().context.get().getString(R.string.EVENT_LABEL_PLAY_AUDIO_DELAY) + " " + currentEnvivoItem.getTitleRadio().replace(" ", "_"));
        }
    }

    /**
     * Opens the info view for the row position captured at bind time; failures are logged.
     */
    private static class RadioPanelInfoItemListener implements View.OnClickListener {
        private int itemPosition;
        private WeakReference<RadioPanelAdapter> radioPanelAdapter;

        RadioPanelInfoItemListener(RadioPanelAdapter radioPanelAdapter) {
            this.radioPanelAdapter = new WeakReference<>(radioPanelAdapter);
        }

        void setItemPosition(int itemPosition) {
            this.itemPosition = itemPosition;
        }

        @Override
        public void onClick(View v) {
            try {
                this.radioPanelAdapter.get().openRadioInfo(itemPosition);
            } catch (Exception e) {
                Log.e(TAG, "onClick: ", e);
            }
        }
    }

    /**
     * Start time of the current long press, later subtracted from the release time in
     * handleLongTouchEvent.
     */
    private void startTimeDelay() {
        lastDown = System.currentTimeMillis();
    }

    /**
     * Writes the total asynchronously with apply; errors are logged and swallowed, leaving the
     * previous value in place.
     */
    private void saveTotalTimeDelay(long time) {
        try {
            SharedPreferences shared = this.context.get().getSharedPreferences(this.context.get().getString(R.string.preference_delay_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shared.edit();
            editor.putLong(this.context.get().getString(R.string.saved_delay), time);
            editor.apply();
        } catch (Exception e) {
            Log.e(RadioPanelAdapter.TAG, "Error - saveTotalTimeDelay", e);
        }
    }

    /**
     * Reloads the stored choice every time, which drops any unsaved checkbox state. An item that
     * is already playing skips the dialog, and playAudio then stops it.
     */
    private void showDelayMessage(EnvivoItem envivoItem) {
        getHideDelayMessagePreference();

        if (!envivoItem.isPlaying()) {
            if(!this.hideDelayMessage) {
                View delayMessageDialog = View.inflate(this.context.get(), R.layout.delay_message,null);

                CheckBox checkBox = delayMessageDialog.findViewById(R.id.notShowDialogCheckbox);
                checkBox.setOnCheckedChangeListener(new CheckBoxOnCheckedChangeListener(this));

                showDialog(delayMessageDialog, envivoItem);
            } else {
                playAudio(envivoItem);
            }
        } else {
            playAudio(envivoItem);
        }
    }

    /**
     * The checkbox changes only the in-memory flag; nothing is persisted until OK is pressed.
     */
    private static class CheckBoxOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        private WeakReference<RadioPanelAdapter> radioPanelAdapter;

        CheckBoxOnCheckedChangeListener(RadioPanelAdapter radioPanelAdapter) {
            this.radioPanelAdapter = new WeakReference<>(radioPanelAdapter);
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            radioPanelAdapter.get().hideDelayMessage = checked;
        }
    }

    /**
     * Overwrites the cached flag with the stored value, which is false when nothing has been
     * saved.
     */
    private void getHideDelayMessagePreference() {
        SharedPreferences shared = this.context.get().getSharedPreferences(HIDE_DELAY_MESSAGE_PREFERENCE, Context.MODE_PRIVATE);
        this.hideDelayMessage = shared.getBoolean(HIDE_DELAY_MESSAGE, false);
    }

    /**
     * Persists the hide-dialog choice asynchronously with apply.
     */
    private void updateDelayMessagePreference(boolean hideDelayMessage) {
        SharedPreferences shared = this.context.get().getSharedPreferences(HIDE_DELAY_MESSAGE_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean(HIDE_DELAY_MESSAGE, hideDelayMessage);
        editor.apply();
    }

    /**
     * The dialog cannot be dismissed by back or by an outside touch, so the user must choose: OK
     * starts playback, Cancel only closes it.
     */
    private void showDialog(View delayMessageDialog, EnvivoItem envivoItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context.get());
        builder.setTitle(R.string.not_show_delay_message_title);
        builder.setMessage(R.string.not_show_delay_message_test)
                .setView(delayMessageDialog)
                .setCancelable(false)
                .setPositiveButton(R.string.not_show_delay_message_ok, new DelayDialogOKInterfaceListener(this, envivoItem))
                .setNegativeButton(R.string.not_show_delay_message_cancel, new DelayDialogCancelInterfaceListener())
                .show();
    }

    /**
     * OK persists the choice only when the box is checked, so it can store true but never writes
     * false; playback then starts in either case.
     */
    private static class DelayDialogOKInterfaceListener implements DialogInterface.OnClickListener {

        private EnvivoItem envivoItem;
        private WeakReference<RadioPanelAdapter> radioPanelAdapter;

        DelayDialogOKInterfaceListener(RadioPanelAdapter radioPanelAdapter, EnvivoItem envivoItem) {
            this.radioPanelAdapter =  new WeakReference<>(radioPanelAdapter);
            this.envivoItem = envivoItem;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (radioPanelAdapter.get().hideDelayMessage) {
                radioPanelAdapter.get().updateDelayMessagePreference(true);
            }
            radioPanelAdapter.get().playAudio(envivoItem);
        }
    }

    private static class DelayDialogCancelInterfaceListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.cancel();
        }
    }

    /**
     * Toggles playback: a stopped item starts from a clean state, and a playing item stops the
     * player. Exceptions from the player or a cleared context are logged.
     */
    private void playAudio(EnvivoItem envivoItem) {
        try {
            PlayerManager playerManager = PlayerManager.getInstance(this.context.get());

            if (!envivoItem.isPlaying()) {
                // Clears every row and resets the stored delay to 0 before the new source starts,
                // so delay from the previous station does not carry over.
                handleStateStopped();
                PlayerItem playerItem = new PlayerItem(envivoItem.getTitleRadio(),
                        envivoItem.getPlayEventTracking(),
                        this.context.get().getResources().getString(R.string.EVENT_LABEL_PLAY),
                        envivoItem.getStopEventTracking(),
                        this.context.get().getResources().getString(R.string.EVENT_LABEL_STOP),
                        envivoItem.url);
                playerManager.play(playerItem);
            } else {
                playerManager.stop();
            }
        } catch (Exception e) {
            Log.e(TAG, "playAudio: ", e);
        }
    }

    /**
     * A null or empty URL makes the tap do nothing.
     */
    private void playLiveVideo(EnvivoItem envivoItem) {
        String videoUrl = envivoItem.url;
        if( videoUrl != null && !videoUrl.isEmpty()) {
            startVideoActivity(videoUrl);
        }
    }

    /**
     * Launches the video activity through an explicit component, passing the URL under the key
     * from the INTENT_VIDEO resource.
     */
    private void startVideoActivity(String videoUrl) {
        ComponentName componentName = new ComponentName(this.context.get().getApplicationContext(), VIDEO_ACTIVITY);
        Intent intent = new Intent().setComponent(componentName);
        Bundle bundle = new Bundle();
        bundle.putString(this.context.get().getResources().getString(R.string.INTENT_VIDEO), videoUrl);
        intent.putExtras(bundle);
        this.context.get().startActivity(intent);
    }

    /**
     * Linear search that returns the first item whose url equals the argument, or null when none
     * matches; the argument must be non-null because equals is called on it.
     */
    private EnvivoItem getEnvivoItemByUrl(String url) {
        for(EnvivoItem envivoItem : envivoItems) {
            if(url.equals(envivoItem.url)) {
                return envivoItem;
            }
        }
        return null;
    }

    /**
     * Clears all rows first, so at most one row shows buffering; when no row matches, all rows
     * stay cleared before the rebind.
     */
    private void handleStateBuffering(String radioUrl) {
        Log.d(TAG, "handleStateBuffering() called with: radioUrl = [" + radioUrl + "]");

        setStopStateAllEnvivoItems();

        EnvivoItem envivoItem = getEnvivoItemByUrl(radioUrl);
        if (envivoItem == null) {
            setStopStateAllEnvivoItems();
        } else {
            envivoItem.setBuffering(true);
            envivoItem.setPlaying(false);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Same pattern as buffering: at most one matching row is marked playing and all others are
     * cleared.
     */
    private void handleStatePlaying(String radioUrl) {
        EnvivoItem envivoItem = getEnvivoItemByUrl(radioUrl);
        setStopStateAllEnvivoItems();

        if(envivoItem == null) {
            setStopStateAllEnvivoItems();
        } else {

            envivoItem.setBuffering(false);
            envivoItem.setPlaying(true);
        }

        this.notifyDataSetChanged();
    }

    /**
     * Any stop also resets the stored delay total to 0, besides clearing every row's flags.
     */
    private void handleStateStopped() {
        setStopStateAllEnvivoItems();
        saveTotalTimeDelay(0);
        this.notifyDataSetChanged();
    }

    /**
     * Clears both flags on every item but does not rebind; callers call notifyDataSetChanged
     * themselves.
     */
    private void setStopStateAllEnvivoItems() {
        for(EnvivoItem envivoItem : this.envivoItems){
            envivoItem.setPlaying(false);
            envivoItem.setBuffering(false);
        }
    }
}
