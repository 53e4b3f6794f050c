/*
 * Holds shared values: string keys for bundles, parsed menu data and fragment tags, plus two
 * separate integer code sets, one for navigation events and one for menu item types. All fields
 * are static final, and the private constructor keeps the class from being instantiated.
 */
package com.evnotro.cadena.config;

public class Constants {

    public static final int ANALYTICS_NUMBER = 1800;
    public static final String NAVIGATION_EVENT = "navigation-event";
    public static final String NAVIGATION_EVENT_PROPERTY = "event";
    /**
     * Navigation codes run 1 to 5 and overlap with the MENU_ codes, for example NAVIGATE_VIDEO_EVT
     * and MENU_VIDEOS are both 4, so a bare value means nothing unless you know which set it came
     * from.
     */
    public static final int NAVIGATE_HOME = 1;
    public static final int NAVIGATE_AUDIO_PROGRAM_EVT = 2;
    public static final int NAVIGATE_AUDIO_MAIN_EVT = 3;
    public static final int NAVIGATE_VIDEO_EVT = 4;
    public static final int NAVIGATE_YOUR_LIST_EVT = 5;
    /**
     * These keys are compared by their literal text, so renaming a constant is harmless, but
     * changing its value breaks any data written or read under the old text.
     */
    public static final String NAVIGATE_AUDIO_PROGRAM_BUNDLE = "bundle";
    public static final String NAVIGATE_VIDEO_URL = "url";
    public static final String SUBMENUES = "submenues";
    public static final String SUBMENU = "submenu";
    public static final String DESCRIPTION = "description";
    public static final String ICON = "icon";
    public static final String TITLE = "title";
    public static final String LINK = "link";
    public static final String URL_SCHEME_ANDROID = "url_scheme_android";
    public static final String TRACK_ID = "trackId";
    public static final String ANDROID_APP_PACKAGE = "android_app_package";
    public static final String APP = "app";
    public static final String IMAGE_DEFAULT = "image-default";
    public static final int CURRENT_FRAGMENT = 0;
    public static final String WEBVIEW = "webview";
    public static final String DATA = "data";
    public static final String RADIO_FRAGMENT = "radio_fragment";
    public static final String CONTENT_FRAME = "content_frame";
    public static final String VIDEO_TYPE = "video";
    public static final String MORE = "more";
    public static final String HOME = "home";
    public static final String PARTICIPA = "participa";
    public static final String NS_SITE = "ns_site";
    public static final String ENVIVO = "envivo";
    public static final String MENSAJERO = "mensajero";
    public static final String DESPERTADOR = "despertador";
    public static final String COMPONENT = "component";

    /**
     * Menu type codes run 1 to 15 and each is distinct within this set, so a new type needs a
     * value not already taken here.
     */
    public static final int MENU_HOME = 1;
    public static final int MENU_RADIO = 2;
    public static final int MENU_AUDIOS = 3;
    public static final int MENU_VIDEOS = 4;
    public static final int MENU_JOIN = 5;
    public static final int MENU_FM_CORDOBA_APP = 6;
    public static final int MENU_LA_POPU_APP = 7;
    public static final int MENU_DYNAMIC_APP = 8;
    public static final int MENU_WEBVIEW = 9;
    public static final int MENU_MENSAJERO = 10;
    public static final int MENU_DESPERTADOR = 11;
    public static final int MENU_MORE = 12;
    public static final int MENU_EXPANDABLE = 13;
    public static final int MENU_SUBMENU = 14;
    public static final int MENU_ENVIVO = 15;

    /**
     * Joins an analytics action to a beautified title, as EnvivoItem does when it builds its play
     * and stop event names.
     */
    public static final String DOT = ".";

    private Constants() {

    }
}
