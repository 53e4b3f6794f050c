package com.evnotro.cadena.support;

/**
 * nuevo fragment hay que crear nuevo enum *
 */

public enum TAGFragment {
    MENSAJERO_FRAGMENT("MENSAJERO_FRAGMENT");


    private final String tag;

    TAGFragment(String tag) {
        this.tag = tag;
    }

    /**
     * Returns the tag string, which here matches each constant's name.
     */
    public String toString() {
        return tag;
    }



}
