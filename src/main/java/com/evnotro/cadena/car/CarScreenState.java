/*
 * Selects which of the car screen's three templates is shown.
 */
package com.evnotro.cadena.car;

public enum CarScreenState {
    LOADING,
    LOADED,
    ERROR,
}
