package com.ralvonor.commons.helpers;

import com.onesignal.OneSignal;

import java.util.Map;

/**
 * Hands the user's attributes to the push service (OneSignal) as tags of the device's user.
 */
public class PushNotificationHelper {

    private static PushNotificationHelper instance;

    private PushNotificationHelper() {}

    public static synchronized PushNotificationHelper getInstance() {
        if (instance == null) {
            instance = new PushNotificationHelper();
        }
        return instance;
    }

    /**
     * Returns true when the attributes were handed to OneSignal, false when it is not initialised.
     */
    public boolean saveOrUpdateUserData(Map<String, String> userAttributes) {
        if (!OneSignal.isInitialized()) {
            return false;
        }
        OneSignal.getUser().addTags(userAttributes);
        return true;
    }

    public void removeFromPushNotification(Map<String, String> userAttributes) {
        if (OneSignal.isInitialized()) {
            OneSignal.getUser().removeTags(userAttributes.keySet());
        }
    }
}
