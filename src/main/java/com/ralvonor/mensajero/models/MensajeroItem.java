/*
 * Holds one chat entry of the feed in immutable fields, plus a static check that runs before an
 * item is used. The getters expose the title (as the name), description, icon URL and customer.
 * trackId is read only by the check, and active by none of the code here.
 */
package com.ralvonor.mensajero.models;

/**
 * One chat of the chat list feed.
 */
public class MensajeroItem {

    private final String title;
    private final String description;
    private final String icon;
    private final String customer;
    private final String trackId;
    private final boolean active;

    public MensajeroItem(String title, String description, String icon, String customer, String trackId,
                         boolean active) {
        this.title = title;
        this.description = description;
        this.icon = icon;
        this.customer = customer;
        this.trackId = trackId;
        this.active = active;
    }

    /**
     * Title, icon, customer and track id are required; the description is optional.
     */
    public static boolean validateMensajeroItem(MensajeroItem item) {
        // Only null fails the check: an empty title or icon still passes. A null item throws
        // NullPointerException here instead of returning false.
        return item.title != null &&
                item.icon != null &&
                item.customer != null &&
                item.trackId != null;
    }

    public String getName() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return icon;
    }

    public String getCustomer() {
        return customer;
    }
}
