package com.evnotro.cadena.model;

import io.realm.RealmObject;

/**
 * The playable file of an audio and its duration in milliseconds, stored linked from AudioContent.
 */
public class Content extends RealmObject {

    private String file;
    private long duration;

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public long getDuration() {
        return duration;
    }
}
