/*
 * Groups live stream items under a section title. The list is stored by reference as given, so
 * changes made to it through getRadios or to the passed list show up in both.
 */
package com.evnotro.cadena.listItem;

import java.util.ArrayList;

public class EnvivoSection {

    private String title;
    private ArrayList<EnvivoItem> radios;

    public EnvivoSection(String title, ArrayList<EnvivoItem> radios){
        this.title=title;
        this.radios= radios;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<EnvivoItem> getRadios() {
        return radios;
    }

    public void setRadios(ArrayList<EnvivoItem> radios) {
        this.radios = radios;
    }
}
