package com.ralvonor.mensajero.config;

/**
 * Message types; a message stores and sends the constant's name.
 */
public enum MessageType {
    TEXT, IMAGE, VIDEO, AUDIO
}
