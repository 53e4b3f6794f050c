package com.ralvonor.mensajero.interfaces;

/**
 * Callback listener for audio playback state changes.
 */
public interface OnStopListener {

    /**
     * One callback for each playback state: stopped, playing or buffering.
     */
    void onStop();

    void onPlay();

    void onBuffering();
}
