/*
 * Plays chat audio through one shared MediaPlayer and reports buffering, playing and stopped
 * states to a single OnStopListener. A play request for the source already playing stops it; any
 * other request resets the player and prepares the new source asynchronously. The inner
 * MediaPlayerListener then takes over: it requests audio focus and starts on prepare, clears state
 * on completion, and stops on permanent focus loss. currentAudio, isBuffering and onStopListener
 * are shared by the outer class and that inner listener. A listener must be set before playback
 * starts, because playAudio notifies it without a null check.
 */
package com.ralvonor.mensajero.support;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.ralvonor.mensajero.interfaces.OnStopListener;

import java.io.IOException;

public class MediaPlayerManager {
    public static final String TAG = MediaPlayerManager.class.getCanonicalName();
    private static MediaPlayerManager instance;
    private final Context mContext;
    private MediaPlayer mediaPlayer;
    private MediaPlayerListener mediaPlayerListener;
    private OnStopListener onStopListener;
    private String currentAudio = "";
    private boolean isBuffering;

    /**
     * Registers the inner listener for prepare and completion only; the Context is kept for
     * audio-focus calls and URI data sources.
     */
    private MediaPlayerManager(Context context) {
        mContext = context;

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayerListener = new MediaPlayerListener(this);

            mediaPlayer.setOnPreparedListener(mediaPlayerListener);
            mediaPlayer.setOnCompletionListener(mediaPlayerListener);
        }
    }

    /**
     * The first Context passed is kept for the singleton's lifetime; later calls ignore their
     * argument.
     */
    public static MediaPlayerManager getInstance(Context context) {
        if (instance == null) {
            instance = new MediaPlayerManager(context);
        }

        return instance;
    }

    /**
     * A second request for the source that is currently playing stops it. A different source, or
     * the same one while it is still buffering, restarts playback from the beginning. Exceptions,
     * including one from a missing listener, are logged and nothing plays.
     */
    public void playAudioFromPathOrUrl(String srcUrl, boolean isLocal) {
        try {
            if (mediaPlayer.isPlaying() && srcUrl.equals(currentAudio)) {
                stopAudio();
            } else {
                playAudio(srcUrl, isLocal);
            }
        } catch (Exception e) {
            Log.e(TAG, "playAudioFromPathOrUrl - Error: " + e, e);
        }
    }

    /**
     * reset returns the player to its idle state, which setDataSource requires. prepareAsync
     * returns at once and playback starts later in onPrepared. isUri true resolves the string
     * through the Context as a Uri; false hands it to the player as a path or URL on the music
     * stream.
     */
    private void playAudio(String srcUrl, boolean isUri) throws IOException {
        mediaPlayer.reset();
        onStopListener.onBuffering();
        isBuffering = true;
        currentAudio = srcUrl;
        if (isUri) {
            Uri myUri = Uri.parse(srcUrl);
            mediaPlayer.setDataSource(mContext, myUri);
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(srcUrl);
        }
        mediaPlayer.prepareAsync();
    }

    /**
     * Also drops the listener after telling it to stop, so the next playback needs
     * setOnStopListener again.
     */
    public void stopAudio() {
        releaseMediaPlayer();
        abandonAudioFocus();

        if (onStopListener != null) {
            onStopListener.onStop();
            onStopListener = null;
        }
        currentAudio = "";
        isBuffering = false;
    }

    private void releaseMediaPlayer() {
        mediaPlayer.reset();
    }

    /**
     * Gives back the focus requested in onPrepared once playback ends, so other apps may play.
     */
    private void abandonAudioFocus() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(mediaPlayerListener);
    }

    /**
     * The previous listener is told to stop so its view resets. The new one is brought up to date
     * right away with the buffering or playing state, for example a chat row rebound while its
     * audio is already playing.
     */
    public void setOnStopListener(OnStopListener onStopListener) {
        if (this.onStopListener != null) {
            this.onStopListener.onStop();
        }
        this.onStopListener = onStopListener;
        if (isBuffering) {
            this.onStopListener.onBuffering();
        } else if (mediaPlayer.isPlaying()) {
            this.onStopListener.onPlay();
        }
    }

    public String getCurrentAudio() {
        return currentAudio;
    }

    /**
     * Only clears the listener when it is the caller's own, so one view detaching cannot
     * unregister another view that took over.
     */
    public void removeIfImTheListener(OnStopListener onStopListener) {
        if (this.onStopListener != null && this.onStopListener.equals(onStopListener)) {
            this.onStopListener = null;
        }
    }

    /**
     * An inner class, so it reads and writes the outer fields both directly and through
     * mediaPlayerManager, which is the same object.
     */
    private class MediaPlayerListener
            implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
        private final MediaPlayerManager mediaPlayerManager;

        MediaPlayerListener(MediaPlayerManager mediaPlayerManager) {
            this.mediaPlayerManager = mediaPlayerManager;
        }

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // Focus is requested on the music stream just before playback starts; isBuffering is
            // cleared so a later setOnStopListener reports playing instead.
            requestAudioFocus(this);
            mediaPlayerManager.mediaPlayer.start();
            isBuffering = false;
            if (onStopListener != null) {
                onStopListener.onPlay();
            }
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Unlike stopAudio, this keeps the listener registered and does not reset the player.
            abandonAudioFocus();
            mediaPlayerManager.currentAudio = "";
            isBuffering = false;
            if (onStopListener != null) {
                onStopListener.onStop();
            }
        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            mediaPlayerManager.currentAudio = "";
            isBuffering = false;
            if (onStopListener != null) {
                onStopListener.onStop();
            }
            return false;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "onAudioFocusChange: " + focusChange);
            // Only permanent loss stops playback; transient loss and ducking are logged and
            // playback goes on.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                mediaPlayerManager.stopAudio();
            }
        }

        private void requestAudioFocus(MediaPlayerListener listener) {
            AudioManager audioManager =
                    (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }
}
