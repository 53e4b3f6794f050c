/*
 * Holds one radio audio: title, subtitle, image and URL fixed at construction, plus a settable
 * description and isPlaying and isBuffering flags for playback state. It is built either from four
 * strings, leaving the description null, or from a property-list configuration.
 */
package com.evnotro.cadena.model;

import com.ralvonor.commons.utils.XMLPropertyListNoValidateConfiguration;

public class RadioInfoAudio {

    private final String titleAudio;
    private final String subtitleAudio;
    private String descriptionAudio;
    private final String img;
    private final String audioUrl;

    private boolean isPlaying;
    private boolean isBuffering;

    public RadioInfoAudio(String titleAudio, String subtitleAudio, String img, String audioUrl) {
        this.titleAudio = titleAudio;
        this.subtitleAudio = subtitleAudio;
        this.img = img;
        this.audioUrl = audioUrl;
    }

    public String getDescriptionAudio() {
        return descriptionAudio;
    }

    public void setDescriptionAudio(String descriptionAudio) {
        this.descriptionAudio = descriptionAudio;
    }

    public String getTitleAudio() {
        return titleAudio;
    }

    public String getSubtitleAudio() {
        return subtitleAudio;
    }

    public String getImg() {
        return img;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public boolean isBuffering() {
        return isBuffering;
    }

    public void setBuffering(boolean buffering) {
        isBuffering = buffering;
    }

    /**
     * The subtitle is read from the key "descriptionAudio", and the description from
     * "nombreCadena", with "" passed as its default; the other keys get no default.
     */
    public RadioInfoAudio(XMLPropertyListNoValidateConfiguration config) {
        titleAudio = config.getString("titleAudio");
        subtitleAudio = config.getString("descriptionAudio");
        descriptionAudio = config.getString("nombreCadena", "");
        img = config.getString("img");
        audioUrl = config.getString("audioUrl");
    }
}
