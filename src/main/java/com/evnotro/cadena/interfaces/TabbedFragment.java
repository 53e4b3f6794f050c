/*
 * Contract for tab content: reload, stop and checked back navigation.
 */
package com.evnotro.cadena.interfaces;

public interface TabbedFragment {
    void reload();

    boolean canGoBack();

    void goBack();

    void stop();
}
