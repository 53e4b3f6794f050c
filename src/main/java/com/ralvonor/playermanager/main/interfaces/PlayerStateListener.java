package com.ralvonor.playermanager.main.interfaces;

import com.ralvonor.playermanager.main.support.PlayerState;

/**
 * Told by PlayerManager of every state change.
 */
public interface PlayerStateListener {
    void stateChanged(PlayerState state);
}
