/*
 * Message delivery states. toString returns a one-letter code, which the listeners compare against
 * and write to the database.
 */
package com.ralvonor.mensajero.config;

public enum MessageStatus {
    PENDIENT("P"), SENDED("S"), ERROR("E");

    private final String text;

    MessageStatus(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return this.text;
    }
}
