/*
 * Holds one shared ExoPlayer for the app and drives it either with a single item or with a list of
 * source strings, publishing every state change to registered listeners. Player callbacks arrive
 * through PlayerEventListener, which calls notifyPlayerStateChanged, while pause and resume notify
 * directly. Starting playback requests audio focus and registers a becoming-noisy receiver, and
 * stop releases both. The inner focus listener and noisy receiver call back into stop and write
 * lostAudioFocus, so that flag is shared between the manager and these system callbacks.
 */
package com.ralvonor.playermanager.main.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;

import com.ralvonor.commons.utils.AnalyticsHelper;
import com.ralvonor.playermanager.main.interfaces.PlayerInterface;
import com.ralvonor.playermanager.main.interfaces.PlayerStateListener;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerManager implements PlayerInterface {
    public static final String TAG = PlayerManager.class.getName();
    /**
     * Created lazily by getInstance and never reset, so the context passed on the first call is
     * the one kept.
     */
    private static PlayerManager instance;
    private ExoPlayer player;
    private AudioManager audioManager;
    /**
     * Set by pause and cleared by startPlayer and resume; PlayerEventListener reads it when the
     * player reaches READY.
     */
    private boolean isPaused;
    /**
     * Starts true so the first start requests audio focus. A request sets it false and a focus
     * loss or a stop sets it true again.
     */
    private boolean lostAudioFocus = true;
    private AudioManagerFocusChangeListener audioManagerFocusChangeListener;
    private PlayerItem currentItem;
    private DataSource.Factory dataSourceFactory;
    private BecomingNoisyReceiver becomingNoisyReceiver;
    /**
     * Copy-on-write, so a listener may add or remove listeners during a notification without
     * disturbing the loop in progress.
     */
    private List<PlayerStateListener> playerStateListeners = new CopyOnWriteArrayList<>();
    /**
     * The last state sent to listeners; the constructor sets it to stopped, so it is not null
     * after construction.
     */
    private PlayerState state;

    private Context mContext;
    /**
     * Kept in step with playlistMediaSources: the string at index i is the source of the media
     * source at index i, which getCurrentSource relies on.
     */
    private ArrayList<String> playlistMediaSourcesStrings;
    private ArrayList<MediaSource> playlistMediaSources;
    private boolean isInPIP;

    private PlayerManager(Context context) {
        player = new ExoPlayer.Builder(context)
                .build();
        player.addListener(new PlayerEventListener(this));
        playlistMediaSources = new ArrayList<>();
        playlistMediaSourcesStrings = new ArrayList<>();
        // Runs before any listener can be added, so it only sets the state and empties the
        // still-empty lists.
        notifyPlayerStateChanged(PlayerState.stopped);
        mContext = context;
        isInPIP = false;
        // Must follow the mContext assignment, because it asks that context for the audio service.
        createAudioFocusManager();
    }

    public static PlayerManager getInstance(Context context) {
        if (instance == null) {
            instance = new PlayerManager(context);
        }
        return instance;
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    private void clearPlayList() {
        if (playlistMediaSources != null && playlistMediaSourcesStrings != null) {
            playlistMediaSourcesStrings.clear();
            playlistMediaSources.clear();
        }
    }

    public boolean isInPIP() {
        return isInPIP;
    }

    public void setInPIP(boolean inPIP) {
        isInPIP = inPIP;
    }

    public void notifyPlayerStateChanged(PlayerState state) {
        this.state = state;
        // Any stopped state, whether from construction or from an ENDED or IDLE callback, empties
        // both lists, so isPlayList then returns false.
        if (state.equals(PlayerState.stopped)) {
            clearPlayList();
        }
        for (PlayerStateListener playerListener : playerStateListeners) {
            playerListener.stateChanged(state);
        }
    }

    public void addPlayerStateListener(PlayerStateListener playerStateListener) {
        // A listener already present is not added again, so it receives each change once.
        if (!playerStateListeners.contains(playerStateListener)) {
            playerStateListeners.add(playerStateListener);
        }
    }

    public void removePlayerStateListener(PlayerStateListener playerStateListener) {
        playerStateListeners.remove(playerStateListener);
    }

    @Override
    public void play(PlayerItem item) {
        setCurrentItem(item);
        // The item's source string is parsed as a URI and becomes the player's only media item.
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(item.getSource()));
        player.setMediaItem(mediaItem);
        startPlayer();
    }

    private void startPlayer() {
        if (player != null) {
            isPaused = false;
            player.setPlayWhenReady(true);
            // Play-when-ready is set before prepare, so playback begins as soon as the player
            // reaches READY.
            player.prepare();
            player.getPlaybackState();
            requestAudioFocusPlayer();
            registerBecomingNoisyReceiver();
            if (currentItem != null) {
                // The tracking label joins the item's play action and its title with spaces turned
                // into underscores; action "Play" with title "My Song" gives "Play My_Song".
                AnalyticsHelper.track(mContext, currentItem.getPlayEventTracking(), currentItem.getPlayActionTracking() + " " + currentItem.getTitle().replace(" ", "_"));
            }
        }
    }

    @Override
    public void playList(List<String> sources) {
        // With no current item, getCurrentSource reads from the list and startPlayer and stop send
        // no tracking events.
        clearCurrentItem();
        clearPlayList();
        addPlaylistMediaSources(sources);
        // The player receives the sources in the same order as the stored strings, so window
        // indexes match list indexes.
        player.setMediaSources(playlistMediaSources);
        startPlayer();
    }

    @Override
    public void stop() {
        // Does nothing while the published state is stopped, so repeated calls, such as a focus
        // loss after a noisy broadcast, have no effect.
        if (player != null && getState() != PlayerState.stopped) {
            if (currentItem != null) {
                AnalyticsHelper.track(mContext, currentItem.getStopEventTracking(), currentItem.getStopActionTracking() + " " + currentItem.getTitle().replace(" ", "_"));
            }
            player.stop();
            clearPlayList();
            clearCurrentItem();
            unregisterBecomingNoisyReceiver();
            // Focus is given back, so the next start asks for it again.
            audioManager.abandonAudioFocus(audioManagerFocusChangeListener);
            lostAudioFocus = true;
        }
    }

    @Override
    public void playAd(String src) {

    }

    @Override
    public void pause() {
        if (player != null) {
            // PlayerEventListener reads this flag to report READY as paused instead of playing.
            // A READY player stays READY and reports no change, so paused is told here.
            isPaused = true;
            player.setPlayWhenReady(false);
            if (player.getPlaybackState() == Player.STATE_READY) {
                notifyPlayerStateChanged(PlayerState.paused);
            }
        }
    }

    @Override
    public void resume() {
        if (player != null) {
            player.setPlayWhenReady(true);
            isPaused = false;
            // As in pause, a player already READY reports no change, so playing is sent here.
            if (player.getPlaybackState() == Player.STATE_READY) {
                notifyPlayerStateChanged(PlayerState.playing);
            }
        }
    }

    @Override
    public boolean isPaused() {
        return isPaused;
    }

    @Override
    public PlayerState getState() {
        return state;
    }

    @Override
    public String getCurrentSource() {
        if (isPlayList()) {
            // The player's window index picks the matching stored string; for example, index 2
            // with three strings returns the third, while an index past the end returns an empty
            // string.
            int position = player.getCurrentWindowIndex();
            if (position < playlistMediaSourcesStrings.size()) {
                return playlistMediaSourcesStrings.get(position);
            } else {
                return "";
            }
        } else {
            // Empty string when neither a list nor an item is loaded.
            return currentItem != null ? currentItem.getSource() : "";
        }

    }

    @Override
    public boolean nextTrack() {
        Log.d(TAG, "nextTrack");
        boolean hasCurrentWindow = true;
        int next = player.getCurrentWindowIndex() + 1;
        // The last valid index is size - 1; at index 2 of three sources, next is 3, so playback
        // stops and false is returned. With no list loaded the size is 0, so this branch always
        // stops.
        if (next <= playlistMediaSources.size() - 1) {
            player.seekTo(next, 0);
        } else {
            player.stop();
            hasCurrentWindow = false;
        }
        return hasCurrentWindow;
    }

    @Override
    public boolean previousTrack() {
        Log.d(TAG, "previousTrack");
        boolean hasCurrentWindow = true;
        int previous = player.getCurrentWindowIndex() - 1;
        // At the first item, previous is -1, so playback stops and false is returned.
        if (previous >= 0) {
            player.seekTo(previous, 0);
        } else {
            player.stop();
            hasCurrentWindow = false;
        }
        return hasCurrentWindow;
    }

    private void clearCurrentItem() {
        currentItem = null;
    }

    public boolean isPlayList() {
        // True only while sources loaded by playList are held; play never fills these lists.
        return playlistMediaSources != null && !playlistMediaSources.isEmpty();
    }

    private void setCurrentItem(PlayerItem playerItem) {
        currentItem = playerItem;
    }

    private void createAudioFocusManager() {
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManagerFocusChangeListener = new AudioManagerFocusChangeListener();
    }

    private void registerBecomingNoisyReceiver() {
        // register the receiver
        if (becomingNoisyReceiver == null) {
            becomingNoisyReceiver = new BecomingNoisyReceiver();
            // The null check keeps a single registration even when startPlayer runs many times.
            mContext.registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
    }

    private void unregisterBecomingNoisyReceiver() {
        // unregister the Receiver if possible
        if (becomingNoisyReceiver != null) {
            mContext.unregisterReceiver(becomingNoisyReceiver);
            // Nulling it lets the next start register a fresh receiver.
            becomingNoisyReceiver = null;
        }
    }

    private void requestAudioFocusPlayer() {
        // Focus is requested only after a loss or a stop, or on first use. Repeated starts while
        // holding focus do not ask again.
        if (lostAudioFocus) {
            // These fallbacks recreate the focus objects if absent; createAudioFocusManager
            // normally sets both in the constructor.
            if (audioManagerFocusChangeListener == null) {
                audioManagerFocusChangeListener = new AudioManagerFocusChangeListener();
            }
            if (audioManager == null) {
                audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            }
            audioManager.requestAudioFocus(audioManagerFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            // The flag is cleared after the request whatever the request returned.
            lostAudioFocus = false;
        }
    }

    private void addPlaylistMediaSources(List<String> sources) {
        if (dataSourceFactory == null) {
            // One data source factory is created on first use and reused for every later playlist
            // source.
            dataSourceFactory = new DefaultDataSource.Factory(mContext);
        }
        for (String source : sources) {
            playlistMediaSourcesStrings.add(source);
            // Each string becomes a progressive media source, appended in the same step as its
            // string so the two indexes stay aligned.
            playlistMediaSources.add(new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(Uri.parse(source))));
        }
    }

    /**
     * On a transient loss it lowers the music stream one step, on regaining focus it raises it
     * back, and on a permanent loss it stops playback.
     */
    private class AudioManagerFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {

        @Override
        public void onAudioFocusChange(int focusChange) {

            Log.d(TAG, "onAudioFocusChange: " + focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Raises back the step a transient loss took; after a duck nothing was lowered.
                    onFocusGain(lostAudioFocus ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_SAME, false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    stop();
                    // stop already sets the flag when it runs; setting it here also covers the
                    // case where the state was stopped and stop returned early.
                    lostAudioFocus = true;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    onFocusLoss();
                    break;
                default:
                    // Any other change, such as a loss that allows ducking, leaves playback and
                    // volume alone and marks focus as held.
                    lostAudioFocus = false;
            }
        }

        private void onFocusGain(int direction, boolean isLostFocus) {

            // A muted stream is left unchanged, but the flag below is still updated.
            if (!audioManager.isStreamMute(AudioManager.STREAM_MUSIC)) {
                // Flags of 0 make the change without showing the system volume UI.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
            }
            lostAudioFocus = isLostFocus;
        }

        private void onFocusLoss() {
            lostAudioFocus = true;
            // Passing true keeps lostAudioFocus set for the next start.
            onFocusGain(AudioManager.ADJUST_LOWER, true);
        }
    }

    /**
     * Registered by startPlayer and unregistered by stop; the becoming-noisy broadcast, sent for
     * example when headphones are unplugged, stops playback.
     */
    private class BecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                stop();
            }
        }
    }
}
