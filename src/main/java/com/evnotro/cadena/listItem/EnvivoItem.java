/*
 * Represents one live radio or video stream entry read from a parsed property-list dictionary. The
 * constructor copies each key into a field, fills absent optional keys with defaults, derives the
 * live-video flag from the type key and prebuilds the analytics action names for play and stop.
 * The static validate method then decides whether the entry is usable. The playing and buffering
 * flags start false and change only through their setters.
 */
package com.evnotro.cadena.listItem;

import android.content.Context;

import com.ralvonor.commons.utils.AnalyticsHelper;
import com.ralvonor.commons.utils.XMLPropertyListNoValidateConfiguration;
import com.evnotro.cadena.R;
import com.evnotro.cadena.config.Constants;

/**
 * Extends MyListItem, so it can sit in a mixed list alongside other row types.
 */
public class EnvivoItem extends MyListItem {

    /**
     * Read three times in the constructor: once for titleRadio and once for each tracking name.
     */
    private static final String TITLE_RADIO = "titleRadio";
    public String url;
    public String title;
    private String desc;
    private String nombreCadena;
    private boolean liveVideo;
    private String adsURL;
    private String titleRadio;
    private String descriptionRadio;
    private String img;
    private String playEventTracking;
    private String stopEventTracking;
    private boolean isPlaying;
    private boolean isBuffering;
    private boolean showInMainMenu = false;
    private boolean delay = false;
    private boolean hasAd;
    private String radioInfoUrl;
    private String trackId;

    public EnvivoItem(Context context, final XMLPropertyListNoValidateConfiguration item){
        this.title =  item.getString("title");
        this.desc =  item.getString("description");
        //stream
        this.url = item.getString("stream");
        // A missing type counts as video, and only the exact text video sets liveVideo, so a type
        // of audio or Video gives false.
        String type = item.getString("type", "video");
        liveVideo = type.equals("video");
        // Defaults to empty, which makes validate reject the entry whenever the adPreRoll key is
        // absent.
        adsURL = item.getString("adPreRoll", "");
        titleRadio = item.getString(TITLE_RADIO, "");
        descriptionRadio = item.getString("descriptionRadio", "");
        nombreCadena = item.getString("nombreCadena", "");
        img = item.getString("img", "");
        // The action name is the localized play action, a dot, then the beautified radio title,
        // re-read from the source rather than taken from titleRadio; the stop name below is built
        // the same way.
        playEventTracking = context.getString(R.string.EVENT_ACTION_RADIO_PLAY) + Constants.DOT + AnalyticsHelper.beautifyString(item.getString(TITLE_RADIO, ""));
        stopEventTracking = context.getString(R.string.EVENT_ACTION_RADIO_STOP) + Constants.DOT + AnalyticsHelper.beautifyString(item.getString(TITLE_RADIO, ""));
        // This overrides the false initializer, and there is no setter, so every constructed item
        // reports true.
        showInMainMenu = true;
        this.delay = item.getBoolean("delay", false);
        this.hasAd = item.getBoolean("hasAd", false);
        this.radioInfoUrl = item.getString("radioInfoUrl", "");
        // The value comes from the source key trakId.
        this.trackId = item.getString("trakId", "");
    }

    public String getAdsURL() {
        return adsURL;
    }

    public void setAdsURL(String adsURL) {
        this.adsURL = adsURL;
    }

    /**
     * Prints only some fields; titleRadio, img, hasAd, radioInfoUrl, trackId and the playing and
     * buffering flags are left out.
     */
    @Override
    public String toString() {
        return "Envivo{" +
                "url='" + url + '\'' +
                ", title='" + title + '\'' +
                ", desc='" + desc + '\'' +
                ", liveVideo=" + liveVideo +
                ", adsURL=" + adsURL +
                ", playEventTracking=" + playEventTracking +
                ", stopEventTracking=" + stopEventTracking +
                ", delay=" + delay +
                '}';
    }

    public String getImageUrl() {
        return img;
    }

    public String getDescriptionRadio() {
        return descriptionRadio;
    }

    public String getNombreCadena() {
        return nombreCadena;
    }

    public String getTitleRadio() {
        return titleRadio;
    }

    public String getStopEventTracking() {
        return stopEventTracking;
    }

    public String getPlayEventTracking() {
        return playEventTracking;
    }

    public boolean isShownInMainMenu() {
        return showInMainMenu;
    }

    public boolean isHasAd() {
        return hasAd;
    }

    public String getRadioInfoUrl() {
        return radioInfoUrl;
    }

    /**
     * Because the method is static and reads fields directly, a null item throws
     * NullPointerException. It needs all nine strings non-null and non-empty, while nombreCadena,
     * radioInfoUrl and trackId are not checked. For example, an entry with every key except
     * adPreRoll fails, since adsURL is then empty.
     */
    public static boolean validate(EnvivoItem item) {
        String title = item.title;
        String desc = item.desc;
        String url = item.url;
        String adsUrl = item.getAdsURL();
        String titleRadio = item.getTitleRadio();
        String descriptionRadio = item.getDescriptionRadio();
        String imgUrl = item.getImageUrl();
        String playEventTracking = item.getPlayEventTracking();
        String stopEventTracking = item.getStopEventTracking();

        return !(title == null || title.isEmpty()) &&
                !(desc == null || desc.isEmpty()) &&
                !(url == null || url.isEmpty()) &&
                !(adsUrl == null || adsUrl.isEmpty()) &&
                !(titleRadio == null || titleRadio.isEmpty()) &&
                !(descriptionRadio == null || descriptionRadio.isEmpty()) &&
                !(imgUrl == null || imgUrl.isEmpty()) &&
                !(playEventTracking == null || playEventTracking.isEmpty()) &&
                !(stopEventTracking == null || stopEventTracking.isEmpty());
    }

    /**
     * Set only by setPlaying; the constructor leaves it false, as it does isBuffering.
     */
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

    public boolean isLiveVideo() {
        return liveVideo;
    }

    public boolean isDelay() {
        return delay;
    }

    public void setDelay(boolean delay) {
        this.delay = delay;
    }

    public String getTrackId() {
        return trackId;
    }
    /**
     * Returns the same url field, which was read from the stream key.
     */
    public String getUrlRadio() {return url;}

}
