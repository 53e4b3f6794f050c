/*
 * Central list of remote addresses: bare host names and full URLs, each built by string
 * concatenation from a few private bases when the class loads. Because the constants are composed
 * from those bases, changing a base moves every URL built on it.
 */
package com.evnotro.cadena.config;

public class Endpoints {

    /**
     * Host constants carry no scheme or path, unlike the URL constants below.
     */
    public static final String HOST_URL= "www.radio-station.example";
    public static final String HOST_URL_AGILE="cms.radio-station.example";

    /**
     * Ends in a slash, so names are appended without one, e.g. URL_MENU_ITEMS ends in
     * app/menu_2023.xml.
     */
    private static final String BASE_URL = "https://static.cdn.radio-station.example/app/";
    /**
     * Has no trailing slash, so each path added to it starts with one.
     */
    private static final String URL_AGILE = "https://www.radio-station.example";
    /**
     * Equals URL_AGILE plus /api/es/app/; NEWS_AGILE and DETAILS_NEWS share this path, but
     * NEWS_AGILE adds a TY_EXPORT_01 segment.
     */
    private static final String BASE_URL_AGILE = "https://www.radio-station.example/api/es/app/";
    public static final String HOST_URL_STATIC = "static.cdn.radio-station.example";

    public static final String URL_MENU_ITEMS = BASE_URL + "menu_2023.xml";
    public static final String URL_SECTIONS = BASE_URL + "secciones_2018.asp";
    public static final String URL_JOIN = BASE_URL + "participa_2021.xml";
    /**
     * Query strings are already present here, so further parameters must be joined with an
     * ampersand, not a question mark.
     */
    public static final String URL_RADIOS = BASE_URL + "radio2016_2018.asp?version=1";
    public static final String URL_RADIOS_ROSARIO = BASE_URL + "radio2016_2018.asp?cadena=rosario&version=1";
    public static final String RADIOS_EN_VIVO = BASE_URL + "lista-en-vivo.asp";
    public static final String URL_DETAILS_AUDIOS = "https://www.radio-station.example/audios/";
    public static final String URL_DETAILS_VIDEOS = "https://www.radio-station.example/videos/";
    /**
     * Format string: %1$s takes latitude and %2$s longitude, so String.format must get them in
     * that order; it asks the public OpenStreetMap Nominatim reverse service for JSON v2.
     */
    public static final String URL_GEO_RADIOS = "https://nominatim.openstreetmap.org/reverse?lat=%1$s&lon=%2$s&format=jsonv2";
    public static final String AUTO_AUDIOS = BASE_URL+"auto.asp";



    public static final String NEWS_AGILE = URL_AGILE+"/api/es/app/TY_EXPORT_01/news/";
    public static final String PROGRAMS_AGILE = URL_AGILE+"/api/es/app/programs";
    public static final String VIDEOS_AGILE = URL_AGILE +"/api/es/app/TY_EXPORT_01/videos/";
    public static final String AUDIOS_AGILE = URL_AGILE +"/api/es/app/TY_EXPORT_01/audios/";

    public static final String TE_AGILE = BASE_URL_AGILE +"subsections/TE_AGILE";



    public static final String DETAILS_NEWS = BASE_URL_AGILE + "news/";

    public static final String DETAILS_PROGRAMS = BASE_URL_AGILE + "programs/";

    public static final String DETAILS_ASSETS = BASE_URL_AGILE + "assets/";

    public static final String DETAILS_CONTENTGROUP = BASE_URL_AGILE + "contentgroup/";

    private Endpoints() {}
}
