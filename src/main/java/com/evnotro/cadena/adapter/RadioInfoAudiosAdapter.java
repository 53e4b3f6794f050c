/*
 * Shows a list of audio items as cards and keeps each card's play, pause or buffering look in step
 * with a shared PlayerManager. The adapter registers itself as a player state listener when it is
 * built, and must be unregistered through unregisterReceivers. Each state callback clears the
 * playing and buffering flags on every RadioInfoAudio, sets them on the item whose URL matches the
 * player's current source, and then calls notifyDataSetChanged. onBindViewHolder reads those flags
 * to pick the icon. A tap on a card goes through a per-bind click listener to playAudio, which
 * starts or stops playback; the player's next state callback then updates the flags.
 */
package com.evnotro.cadena.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.ralvonor.playermanager.main.interfaces.PlayerStateListener;
import com.ralvonor.playermanager.main.support.PlayerItem;
import com.ralvonor.playermanager.main.support.PlayerManager;
import com.ralvonor.playermanager.main.support.PlayerState;
import com.google.android.material.card.MaterialCardView;
import com.evnotro.cadena.R;
import com.evnotro.cadena.model.RadioInfoAudio;
import com.evnotro.cadena.ui.RadioInfoFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RadioInfoAudiosAdapter extends RecyclerView.Adapter<RadioInfoAudiosAdapter.RadioInfoAudioViewHolder> implements PlayerStateListener {

    private static final String TAG = RadioInfoAudiosAdapter.class.getCanonicalName();

    private ArrayList<RadioInfoAudio> audios = new ArrayList<>();
    /**
     * Held weakly so the adapter does not keep the fragment alive; every use calls get() to reach
     * the fragment's context or resources.
     */
    private final WeakReference<RadioInfoFragment> radioInfoFragment;

    public RadioInfoAudiosAdapter(RadioInfoFragment radioInfoFragment) {
        this.radioInfoFragment = new WeakReference<>(radioInfoFragment);
        registerReceivers();
    }

    @Override
    public RadioInfoAudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = radioInfoFragment.get().getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.radio_panel_item_info, parent, false);
        return new RadioInfoAudioViewHolder(view);
    }

    public void setAudios(ArrayList<RadioInfoAudio> audios) {
        this.audios = audios;

        // The new list starts with no flags set, so the current player state is applied before the
        // refresh. That way a list that arrives mid-playback shows the right item as playing.
        PlayerManager playerManager = PlayerManager.getInstance(radioInfoFragment.get().getContext());
        PlayerState state = playerManager.getState();
        stateChanged(state);

        notifyDataSetChanged();
    }

    private void registerReceivers() {
        PlayerManager playerManager = PlayerManager.getInstance(radioInfoFragment.get().getContext());
        playerManager.addPlayerStateListener(this);
    }

    public void unregisterReceivers() {
        PlayerManager playerManager = PlayerManager.getInstance(radioInfoFragment.get().getContext());
        playerManager.removePlayerStateListener(this);
    }

    @Override
    public void stateChanged(PlayerState state) {
        PlayerManager playerManager = PlayerManager.getInstance(radioInfoFragment.get().getContext());

        // Checks if is paused in order to avoid refreshing list. There are no updates whilst paused.
        if (playerManager.isPaused()) {
            return;
        }

        // This source is matched against each item's audio URL to find which card reflects the
        // state.
        String currentSource = playerManager.getCurrentSource();

        // buffering and playing mark one matching item. paused leaves the flags as they are. Any
        // other state clears every item.
        switch (state) {
            case buffering:
                handleStateBuffering(currentSource);
                break;
            case playing:
                handleStatePlaying(currentSource);
                break;
            case paused:
                break;
            default:
                handleStateStopped();
                break;
        }
    }

    @Override
    public void onBindViewHolder(final RadioInfoAudioViewHolder holder, final int position) {
        // Views are reused, so each bind sets the card background back to white.
        holder.itemCardBackground.setCardBackgroundColor(radioInfoFragment.get().getResources().getColor(R.color.white));

        holder.titleRadio.setText(audios.get(position).getTitleAudio());
        holder.descriptionRadio.setText(audios.get(position).getSubtitleAudio());

        // Nombre de la cadena
        holder.nombreCadena.setText(audios.get(position).getDescriptionAudio());
        // The subtitle view for the description collapses when the description is an empty string.
        holder.nombreCadena.setVisibility(audios.get(position).getDescriptionAudio().equals("") ? View.GONE : View.VISIBLE);

        holder.radioInfo.setVisibility(View.GONE);

        Context context = radioInfoFragment.get().getContext();
        // The context is null once the fragment is detached, and in that case the image load is
        // skipped. Otherwise Glide shows the placeholder, then the image at 500x500,
        // center-cropped with 100-pixel rounded corners.
        if (context != null) {
            RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.radio_panel_placeholder);
            Glide.with(context)
                    .load(audios.get(position).getImg())
                    .apply(requestOptions)
                    .override(500, 500)
                    .transform(new CenterCrop(), new RoundedCorners(100))
                    .into(holder.radioItemImage);
        }

        // Setea los listener a los items del RecyclerView
        setRadioItemListeners(holder, position);

        // Configuramos los estados de la vista según el estado de reproducción
        setRadioItemUIState(holder, View.GONE, View.VISIBLE);

        // The line above first sets the defaults: spinner hidden and button shown. A buffering
        // item then swaps to the spinner. Otherwise the button shows pause when the item is
        // playing and the live icon when it is not, so a recycled view never keeps an older item's
        // look.
        if (audios.get(position).isBuffering()) {
            setRadioItemUIState(holder, View.VISIBLE, View.GONE);
        } else if (audios.get(position).isPlaying()) {
            setPauseIconToRadioItem(holder);
        } else {
            setPlayIconToRadioItem(holder);
        }
    }

    private void setRadioItemUIState(RadioInfoAudioViewHolder holder, int bufferingVisibility, int playStopVisibility) {
        holder.buffering.setVisibility(bufferingVisibility);
        holder.playStopButton.setVisibility(playStopVisibility);
    }

    private void setPauseIconToRadioItem(RadioInfoAudioViewHolder holder) {
        holder.playStopButton.setImageResource(R.mipmap.pausa_ico);
    }

    private void setPlayIconToRadioItem(RadioInfoAudioViewHolder holder) {
        holder.playStopButton.setImageResource(R.mipmap.envivo_ico);
    }

    @Override
    public void onViewRecycled(@NonNull RadioInfoAudioViewHolder holder) {
        // The listeners are dropped when the view is recycled; the next bind installs a new click
        // listener for its own position.
        holder.myView.setOnClickListener(null);
        holder.myView.setOnLongClickListener(null);
        holder.myView.setOnTouchListener(null);
    }

    /**
     * The listener stores the position at bind time. This stays correct because each list or state
     * change goes through notifyDataSetChanged, which rebinds every visible card.
     */
    private void setRadioItemListeners(RadioInfoAudioViewHolder holder, int position) {
        RadioInfoAudiosItemListener radioInfoAudiosItemListener = new RadioInfoAudiosItemListener(this, holder);
        radioInfoAudiosItemListener.setItemPosition(position);
        holder.myView.setOnClickListener(radioInfoAudiosItemListener);
    }

    /**
     * Tapping an item that is not marked playing clears all flags and starts a new PlayerItem with
     * the item's title and URL; the other fields are empty strings. A buffering item also counts
     * as not playing, so tapping it starts it again. Tapping the playing item stops the player.
     * Errors are logged and swallowed.
     */
    private void playAudio(RadioInfoAudio audio) {
        try {
            PlayerManager playerManager = PlayerManager.getInstance(radioInfoFragment.get().getContext());

            if (!audio.isPlaying()) {
                handleStateStopped();
                playerManager.play(new PlayerItem(audio.getTitleAudio(), "", "", "", "", audio.getAudioUrl()));
            } else {
                playerManager.stop();
            }
        } catch (Exception e) {
            Log.e(TAG, "playAudio: ", e);
        }
    }

    /**
     * Returns the first item whose URL equals the given source, or null when no item matches or
     * the list is empty.
     */
    private RadioInfoAudio getAudioItemByUrl(String streamUrl) {
        RadioInfoAudio currentAudio = null;

        for (RadioInfoAudio audio : audios) {
            if (streamUrl.equals(audio.getAudioUrl())) {
                currentAudio = audio;
                break;
            }
        }

        return currentAudio;
    }

    /**
     * For example, with three audios and a source equal to the second one's URL, the second card
     * gets the spinner and the other two show the live icon. With no match, every card shows the
     * live icon.
     */
    private void handleStateBuffering(String radioUrl) {
        Log.d(TAG, "handleStateBuffering() called with: radioUrl = [" + radioUrl + "]");

        setStopStateAllAudioItems();

        RadioInfoAudio audio = getAudioItemByUrl(radioUrl);

        if (audio == null) {
            setStopStateAllAudioItems();
        } else {
            audio.setBuffering(true);
            audio.setPlaying(false);
        }

        notifyDataSetChanged();
    }

    private void handleStatePlaying(String streamUrl) {
        // The lookup only finds the object, so doing it before the flags are cleared does not
        // change the result. The matched item is then marked playing and not buffering.
        RadioInfoAudio audio = getAudioItemByUrl(streamUrl);

        setStopStateAllAudioItems();

        if (audio == null) {
            setStopStateAllAudioItems();
        } else {
            audio.setBuffering(false);
            audio.setPlaying(true);
        }

        notifyDataSetChanged();
    }

    private void handleStateStopped() {
        setStopStateAllAudioItems();
        notifyDataSetChanged();
    }

    /**
     * Resets the flags in place on the shared item objects, without notifying; callers refresh
     * afterwards.
     */
    private void setStopStateAllAudioItems() {
        for (RadioInfoAudio audio : audios) {
            audio.setPlaying(false);
            audio.setBuffering(false);
        }
    }

    @Override
    public int getItemCount() {
        return audios.size();
    }

    /**
     * Looks up the card's child views once, so binding does not call findViewById again.
     */
    static class RadioInfoAudioViewHolder extends RecyclerView.ViewHolder {
        final View myView;
        final ImageView playStopButton;
        final ProgressBar buffering;
        final TextView titleRadio;
        final TextView descriptionRadio;
        final TextView nombreCadena;
        final TextView mDelayTime;
        final ProgressBar rewind;
        final ImageView radioItemImage;
        final LinearLayout playStopContainer;
        final LinearLayout imageContainer;
        final ImageView radioInfo;
        final MaterialCardView itemCardBackground;

        RadioInfoAudioViewHolder(View view) {
            super(view);
            this.myView = view;
            playStopButton = view.findViewById(R.id.play_stop_button);
            buffering = view.findViewById(R.id.item_buffering);
            titleRadio = view.findViewById(R.id.title_radio);
            descriptionRadio = view.findViewById(R.id.description_radio);
            nombreCadena = view.findViewById(R.id.nombre_cadena);
            mDelayTime = view.findViewById(R.id.text_delay_time);
            rewind = view.findViewById(R.id.item_rewind);
            radioItemImage = view.findViewById(R.id.radio_item_image);
            playStopContainer = view.findViewById(R.id.play_stop_container);
            imageContainer = view.findViewById(R.id.radio_item_image_container);
            radioInfo = view.findViewById(R.id.radio_info);
            itemCardBackground = view.findViewById(R.id.item_card_background);
        }
    }

    /**
     * Holds the adapter weakly and reads the item from the adapter's current list at click time,
     * not from a copy.
     */
    private static class RadioInfoAudiosItemListener implements View.OnClickListener {

        private WeakReference<RadioInfoAudiosAdapter> radioInfoAudiosAdapter;

        private int itemPosition;

        RadioInfoAudiosItemListener(RadioInfoAudiosAdapter radioInfoAudiosAdapter, RadioInfoAudioViewHolder holder) {
            this.radioInfoAudiosAdapter = new WeakReference<>(radioInfoAudiosAdapter);
        }

        void setItemPosition(int position) {
            this.itemPosition = position;
        }

        @Override
        public void onClick(View v) {
            try {
                // If the adapter has been collected or the position no longer fits the list, the
                // exception is caught below and only logged.
                RadioInfoAudio audio = radioInfoAudiosAdapter.get().audios.get(itemPosition);

                playLiveAudio(audio);
            } catch (Exception e) {
                Log.e(TAG, "onClick: ", e);
            }
        }

        private void playLiveAudio(RadioInfoAudio audio) {
            radioInfoAudiosAdapter.get().playAudio(audio);
        }
    }
}
