package com.ralvonor.playermanager.main.support;

/**
 * States PlayerManager announces to its PlayerStateListeners.
 */
public enum PlayerState {
    stopped,
    buffering,
    playing,
    paused
}
