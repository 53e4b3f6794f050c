/*
 * Holds the app version key and marker, and builds a shared signup parameter map once, at class
 * load. The map has four keys: phone and token, a fixed validation number from a private constant,
 * and the version marker.
 */
package com.ralvonor.mensajero.config;

import java.util.HashMap;
import java.util.Map;

public class Config {

    public static final String APP_VERSION = "appVersion";
    public static final String MENSAJERO_APP_VERSION = "MENSAJERO_IN_APP";

    private Config() {}

    private static final int REQUEST_VALIDATION_NUMBER = 45393;

    public final static Map<String, Object> SIGNUP_PARAMETERS;

    static {
        SIGNUP_PARAMETERS = new HashMap<>();
        SIGNUP_PARAMETERS.put("phone", "");
        SIGNUP_PARAMETERS.put("token", "");
        SIGNUP_PARAMETERS.put("validation", REQUEST_VALIDATION_NUMBER);
        SIGNUP_PARAMETERS.put("version", MENSAJERO_APP_VERSION);
    }
}
