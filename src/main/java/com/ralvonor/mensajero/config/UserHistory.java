/*
 * History choices, each holding a count that matches its name (0, 3 or 6) and is read through
 * getValue.
 */
package com.ralvonor.mensajero.config;

public enum UserHistory {
    NEVER(0), THREEMONTH(3), SIXMONTH(6);

    private final int value;

    UserHistory(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
