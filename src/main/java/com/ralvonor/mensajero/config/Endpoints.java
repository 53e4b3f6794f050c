/*
 * Defines server addresses. The signup and message URLs are full URLs built from the base, while
 * the two upload paths are relative and do not include the base.
 */
package com.ralvonor.mensajero.config;

public class Endpoints {

    private Endpoints() {}

    public static final String URL_BASE = "https://api.example/";

    public static final String URL_SIGNUP = URL_BASE + "signup";

    public static final String URL_MESSAGE = URL_BASE + "messages";

    public static final String URL_UPLOAD_RESOURCE_PATH = "messages/upload";

    public static final String URL_UPLOAD_PROFILE_IMAGE_PATH = "users/upload";

}
