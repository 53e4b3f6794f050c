/*
 * Turns the player's playback-state callbacks into PlayerState values and hands them to
 * PlayerManager, which stores each one and passes it to its listeners. READY is split into paused
 * or playing by reading the manager's pause flag, since the player reports READY in both cases.
 * The remaining callbacks only write debug log lines.
 */
package com.ralvonor.playermanager.main.support;

import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

public class PlayerEventListener implements Player.Listener {

    private final static String TAG = PlayerEventListener.class.getName();

    private final PlayerManager playerManager;

    /**
     * Package-private: PlayerManager builds it and registers it on its own player.
     */
    PlayerEventListener(PlayerManager playerManager) {
        this.playerManager = playerManager;
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                playerManager.notifyPlayerStateChanged(PlayerState.buffering);
                break;
            case Player.STATE_READY:
                playerReady();
                break;
            // ENDED and IDLE both map to stopped, which also makes the manager empty its playlist.
            case Player.STATE_ENDED:
            case Player.STATE_IDLE:
                playerManager.notifyPlayerStateChanged(PlayerState.stopped);
                break;
        }
    }

    private void playerReady() {
        if (playerManager.isPaused()) {
            playerManager.notifyPlayerStateChanged(PlayerState.paused);
        } else {
            playerManager.notifyPlayerStateChanged(PlayerState.playing);
        }
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        Log.d(TAG, "onIsLoadingChanged() called with: isLoading = [" + isLoading + "]");
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Log.d(TAG, "onPlayerError() called with: error = [" + error + "]");
    }

    @Override
    public void onPlayerErrorChanged(@Nullable PlaybackException error) {
        Log.d(TAG, "onPlayerErrorChanged() called with: error = [" + error + "]");
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        Log.d(TAG, "onEvents() called with: player = [" + player + "], events = [" + events + "]");
    }
}
