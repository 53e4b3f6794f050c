/*
 * Holds shared string keys, file-name fragments and small integers read statically across the app;
 * the private constructor prevents instances.
 */
package com.ralvonor.mensajero.support;

public class Constants {
    public static final String BROADCAST_PROPERTY = "Broadcast_Property";
    public static final String BROADCAST_EVENT = "Broadcast_Event";
    public static final String SHOW_MENSAJERO = "Show_Mensajero";
    public static final String CHANGE_DATA = "Change_Data";
    public static final String LOGOUT_MESSAGE = "Logout";
    /**
     * PHOTO_PROFILE carries its leading slash and FORMAT_JPG its leading dot, so they can be
     * appended to a directory path without extra separators.
     */
    public static final String PHOTO_PROFILE = "/photo_profile";
    public static final String FORMAT_JPG = ".jpg";
    public static final String IMAGE_DEFAULT = "image-default";
    public static final String SLASH = "/";
    public static final int ZERO = 0;
    public static final int THREE = 3;
    public static final int SIX = 6;

    private Constants() {
    }
}
