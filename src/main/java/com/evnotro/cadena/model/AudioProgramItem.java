/*
 * Realm model for one audio program, keyed by audioId, which Gson maps from the JSON "id". The
 * playable URL lives in the first AudioContent of audios, and getUrl, getFile, getDuration and
 * setUrl all reach through audios.first().get_CONTENT(). validate both checks the item and fills
 * defaults for theme and publicationDate, while parseDateHour splits a service timestamp into date
 * and hour. setPublicationDate opens its own write transaction on the default Realm, unlike the
 * other setters, so it must not be called while the thread already has one open.
 */
package com.evnotro.cadena.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class AudioProgramItem extends RealmObject {

    private ThemeSection theme;
    private RealmList<AudioContent> audios;
    private String date;
    private String hour;
    private String title;

    @SerializedName("id")
    @PrimaryKey
    public String audioId;

    private String adPreRoll;
    private String url;
    private Long savedDate;
    private String downloadedPath;
    private Long downloadId;
    private String publicationDate;

    /**
     * Realm needs a public no-argument constructor to create instances.
     */
    public AudioProgramItem() {
    }

    /**
     * The section is wrapped in a new ThemeSection and the program URL in the first audio's
     * content. The date argument is stored as publicationDate, and adPreRoll starts as "".
     */
    public AudioProgramItem(String section, String programUrl, String hour, String title, String audioId, String date) {

        this.hour = hour;
        this.theme = new ThemeSection();
        this.theme.setSection(section);
        this.title = title;
        this.audioId = audioId;
        this.adPreRoll = "";
        this.publicationDate = date;
        Content content = new Content();
        content.setFile(programUrl);
        AudioContent audioContent = new AudioContent();
        audioContent.set_CONTENT(content);
        this.audios = new RealmList<>();
        this.audios.add(audioContent);
    }

    public String getPublicationDate() {
        return publicationDate;
    }

    /**
     * beginTransaction throws IllegalStateException if this thread already has a write transaction
     * open on the default Realm.
     */
    public void setPublicationDate(String publicationDate) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        this.publicationDate = publicationDate;
        realm.commitTransaction();
        realm.close();
    }

    public String getAudioId() {
        return audioId;
    }

    /**
     * Returns publicationDate, the same as getPublicationDate; setDate writes that field without a
     * transaction.
     */
    public String getDate() {
        return publicationDate;
    }

    public String getHour() {
        return hour;
    }

    public String getAdPreRoll() {
        return adPreRoll;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A null audios list or null first content is caught and logged, and "" is returned; an empty
     * list is not caught, since first() throws IndexOutOfBoundsException, so validate checks for
     * that before calling here.
     */
    public String getUrl() {
        String url = "";
        try {
            url = audios.first().get_CONTENT().getFile();
        } catch (NullPointerException e) {
            Log.e("Error", "getUrl: " + e.toString());
        }
        return url;
    }

    /**
     * Valid means a non-empty title, a non-null audios list whose first entry has content, and a
     * non-empty file URL. The method also defaults a null theme and null publicationDate whether
     * or not the item is valid. For example, title "News" with one content whose file is "" gives
     * hasUrl false and returns false, but theme still gets a new ThemeSection.
     */
    public boolean validate() {
        boolean isValid = false;
        boolean hasTitle, hasAudios, hasContent, hasUrl;

        String title = getTitle();
        hasTitle = title != null && !title.isEmpty();

        RealmList<AudioContent> audios = getAudios();
        hasAudios = audios != null;

        // Short-circuit order keeps get(0) from running on an empty list.
        hasContent = hasAudios && !getAudios().isEmpty() && getAudios().get(0) != null &&
                getAudios().get(0).get_CONTENT() != null;

        hasUrl = false;
        if (hasAudios && hasContent) {
            String url = getUrl();
            hasUrl = url != null && !url.isEmpty();
        }

        if (getTheme() == null) {
            setTheme(new ThemeSection());
        }

        if (getPublicationDate() == null) {
            // Goes through setPublicationDate, so this opens a write transaction on the default
            // Realm.
            setPublicationDate("");
        }

        if (hasTitle && hasUrl && hasAudios) {
            isValid = true;
        }

        return isValid;
    }

    public Long getSavedDate() {
        return savedDate;
    }

    public void setSavedDate(Long savedDate) {
        this.savedDate = savedDate;
    }

    public String getDownloadedPath() {
        return downloadedPath;
    }

    public void setDownloadedPath(String downloadedPath) {
        this.downloadedPath = downloadedPath;
    }

    public Long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(Long downloadId) {
        this.downloadId = downloadId;
    }

    public ThemeSection getTheme() {
        return theme;
    }

    public void setTheme(ThemeSection theme) {
        this.theme = theme;
    }

    public RealmList<AudioContent> getAudios() {
        return audios;
    }

    public void setAudios(RealmList<AudioContent> audios) {
        this.audios = audios;
    }

    public void setDate(String date) {
        this.publicationDate = date;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAudioId(String audioId) {
        this.audioId = audioId;
    }

    public void setAdPreRoll(String adPreRoll) {
        this.adPreRoll = adPreRoll;
    }

    /**
     * Needs at least one audio with non-null content; unlike getUrl, nothing here is caught.
     */
    public void setUrl(String url) {
        this.audios.first().get_CONTENT().setFile(url);
    }

    /**
     * Throws if theme is null; validate sets a default theme first.
     */
    public String getSection() {
        return theme.getSection();
    }

    public String getFile() {
        return audios.first().get_CONTENT().getFile();
    }

    public long getDuration() {
        return audios.first().get_CONTENT().getDuration();
    }

    /**
     * For "<day>T13:45:00", publicationDate becomes "<day>" and hour "13:45". With no "T",
     * publicationDate is rewritten with the whole string, index 1 throws, and hour becomes "". A
     * time part without ":" also ends with hour "", and a null publicationDate throws
     * NullPointerException, which is not caught.
     */
    public void parseDateHour() {
        String dateFromService = getPublicationDate();
        try {
            String[] dateFromServiceArray = dateFromService.split("T");
            setPublicationDate(dateFromServiceArray[0]);
            String[] hoursArray = dateFromServiceArray[1].split(":");
            setHour(hoursArray[0] + ":" + hoursArray[1]);
        } catch (IndexOutOfBoundsException e1) {
            Log.e("Error", "parseDateHour: " + e1.toString());
            setHour("");
        }
    }

    @Override
    public String toString() {
        // Uses getUrl rather than the url field, so a missing first content logs an error while
        // printing.
        return "AudioProgramItem{" +
                "theme=" + theme +
                ", audios=" + audios +
                ", date='" + publicationDate + '\'' +
                ", hour='" + hour + '\'' +
                ", title='" + title + '\'' +
                ", audioId='" + audioId + '\'' +
                ", adPreRoll='" + adPreRoll + '\'' +
                ", url='" + getUrl() + '\'' +
                ", savedDate=" + savedDate +
                ", downloadedPath='" + downloadedPath + '\'' +
                ", downloadId=" + downloadId +
                '}';
    }
}
