package com.evnotro.cadena.model;

/**
 * The taxonomy of a program: its uid fetches the program's audios.
 */
public class Taxonomy {

    String uid;
    String name;

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Taxonomy{uid='" + uid + "', name='" + name + "'}";
    }
}
