package com.evnotro.cadena.model;

import io.realm.RealmObject;

/**
 * The section an audio belongs to (JSON "theme"), stored linked from AudioProgramItem.
 */
public class ThemeSection extends RealmObject {

    private String section;

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    @Override
    public String toString() {
        return "ThemeSection{section='" + section + "'}";
    }
}
