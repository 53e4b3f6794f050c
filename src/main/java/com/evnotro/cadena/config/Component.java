/*
 * Maps each component to a string: a fragment class name for audios, the literal webview
 * otherwise.
 */
package com.evnotro.cadena.config;

public enum Component {

    webview("webview"),
    audios("com.evnotro.cadena.ui.AudiosMainFragment"),
    videos("webview");

    private String packageName;

    Component(String packageName){
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }


}
