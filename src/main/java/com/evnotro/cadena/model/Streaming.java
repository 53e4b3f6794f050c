package com.evnotro.cadena.model;

/**
 * The streaming entry of a program.
 */
public class Streaming {

    String uid;
    String name;

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }
}
