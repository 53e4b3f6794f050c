/*
 * Immutable holder for an audio entry, with all seven strings set once in the constructor and only
 * getters after. The static validate accepts an item only when both the image URL and the program
 * name are non-null and non-empty; reporter, date, search URL, search key and header may be null.
 */
package com.evnotro.cadena.model;

public class AudioMainItem {

    private String imageUrl;
    private String reporter;
    private String programName;
    private String date;
    private String urlSearch;
    private String searchKey;
    private String header;

    public AudioMainItem(String imageUrl, String reporter, String programName, String date, String urlSearch, String searchKey, String header) {
        this.imageUrl = imageUrl;
        this.reporter = reporter;
        this.programName = programName;
        this.date = date;
        this.urlSearch = urlSearch;
        this.searchKey = searchKey;
        this.header = header;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getReporter() {
        return reporter;
    }

    public String getProgramName() {
        return programName;
    }

    public String getDate() {
        return date;
    }

    public String getUrlSearch() {
        return urlSearch;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public String getHeader() {
        return header;
    }

    /**
     * The item itself must not be null. For example, imageUrl "" with programName "Show" gives
     * false, and the other fields are not looked at.
     */
    public static boolean validate(AudioMainItem item) {
        boolean completed = false;
        String imageUrl = item.getImageUrl();
        String programName = item.getProgramName();

        if ( imageUrl != null && !imageUrl.isEmpty() &&
                programName != null && !programName.isEmpty()){
            completed = true;
        }

        return completed;
    }
}
