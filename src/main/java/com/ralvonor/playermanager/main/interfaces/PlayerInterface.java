/*
 * Declares the playback operations (single items, lists with track stepping, ads, pause and
 * resume) and queries for state and current source.
 */
package com.ralvonor.playermanager.main.interfaces;

import com.ralvonor.playermanager.main.support.PlayerItem;
import com.ralvonor.playermanager.main.support.PlayerState;

import java.util.List;

/**
 * The player operations PlayerManager offers.
 */
public interface PlayerInterface {
    void play(PlayerItem item);

    void playList(List<String> sources);

    void stop();

    void playAd(String src);

    void pause();

    void resume();

    boolean isPaused();

    PlayerState getState();

    String getCurrentSource();

    boolean nextTrack();

    boolean previousTrack();
}
