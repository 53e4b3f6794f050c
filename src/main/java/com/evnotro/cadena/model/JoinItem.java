/*
 * Holds one link entry: a title, image URL and type, plus one of several targets, such as plain
 * data, an app package with parameters or a URL scheme, or Android data. The icon and app
 * parameters are set after construction. The static validate decides whether an entry is complete
 * enough to use.
 */
package com.evnotro.cadena.model;

import android.webkit.URLUtil;
import android.widget.ImageView;

import java.util.Map;

public class JoinItem {

    private String title;
    private String type;
    private String appPackage;
    private String imageUrl;
    private String urlSchemeAndroid;
    private String androidData;
    private String data;
    private ImageView icon;
    private Map<String, String> appParameters;


    /**
     * The image URL is the second argument and the type the third, unlike the order of the fields.
     */
    public JoinItem(String title, String image, String type, String appPackage, String urlSchemeAndroid, String androidData, String data) {
        this.title = title;
        this.type = type;
        this.imageUrl = image;
        this.appPackage = appPackage;
        this.urlSchemeAndroid = urlSchemeAndroid;
        this.androidData = androidData;
        this.data = data;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public ImageView getIcon() {
        return icon;

    }

    public void setIcon(ImageView icon) {

        this.icon = icon;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public void setAppParameters(Map<String, String> appParameters) {
        this.appParameters = appParameters;
    }

    public Map<String, String> getAppParameters() {
        return appParameters;
    }

    public String getUrlSchemeAndroid() {
        return urlSchemeAndroid;
    }

    public String getAndroidData() {
        return androidData;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getType() {
        return type;
    }

    /**
     * Requires a non-empty title, an image URL that URLUtil.isValidUrl accepts, and a non-empty
     * type. It also needs at least one target: non-empty data; or a non-empty appPackage with
     * non-empty appParameters or a non-empty URL scheme; or non-empty androidData. Because &&
     * binds tighter than ||, each alternative groups as indented. For example, a package with no
     * parameters and no scheme, with data and androidData null, gives false.
     */
    public static boolean validate(JoinItem item) {

        String title = item.getTitle();
        String urlImage = item.getImageUrl();
        String type = item.getType();
        String appPackage = item.getAppPackage();
        Map<String, String> appParameters = item.getAppParameters();
        String appUrlAndroid = item.getUrlSchemeAndroid();
        String appDataAndroid = item.getAndroidData();
        String data = item.getData();

        return title != null && !title.isEmpty() &&
                urlImage != null && !urlImage.isEmpty() && URLUtil.isValidUrl(urlImage) &&
                type != null && !type.isEmpty() &&
                (data != null && !data.isEmpty() ||
                        (appPackage != null && !appPackage.isEmpty() &&
                                (appParameters != null && appParameters.size() > 0 || (appUrlAndroid != null && !appUrlAndroid.isEmpty()))) ||
                        (appDataAndroid != null && !appDataAndroid.isEmpty()));
    }
}
