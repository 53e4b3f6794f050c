/*
 * Groups the main radio audio and its text, fixed at construction, with lists of buttons and extra
 * audios that are set later and stay null until then.
 */
package com.evnotro.cadena.model;

import java.util.ArrayList;
import java.util.Collections;

public class RadioInfo {

    private final RadioInfoAudio radio;
    private final String radioText;

    private ArrayList<RadioInfoButton> buttons;
    private ArrayList<RadioInfoAudio> audios;

    public RadioInfo(RadioInfoAudio radio, String radioText) {
        this.radio = radio;
        this.radioText = radioText;
    }

    public RadioInfoAudio getRadio() {
        return radio;
    }

    public String getRadioText() {
        return radioText;
    }

    public ArrayList<RadioInfoButton> getButtons() {
        return buttons;
    }

    public void setButtons(ArrayList<RadioInfoButton> buttons) {
        this.buttons = buttons;
    }

    public ArrayList<RadioInfoAudio> getAudios() {
        return audios;
    }

    public void setAudios(ArrayList<RadioInfoAudio> audios) {
        this.audios = audios;
    }

    /**
     * Reverses in place the very list passed to setButtons, so any other holder of it sees the new
     * order; it throws if no buttons were set.
     */
    public void reverseButtons() {
        Collections.reverse(buttons);
    }
}
