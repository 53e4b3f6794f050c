/*
 * A Realm-stored chat message. The constructor stamps a new message with its id, time and initial
 * state. getParams flattens the fields into the send request body, and getTimeMessage formats the
 * timestamp for display. id, date, time and origin have no setters, so they keep the values the
 * constructor gave them.
 */
package com.ralvonor.mensajero.models;

import android.content.Context;
import android.text.format.DateFormat;

import com.ralvonor.mensajero.config.Config;
import com.ralvonor.mensajero.config.MessageStatus;
import com.ralvonor.mensajero.support.ChatUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A chat message, keyed by id. The type is a MessageType code and the status a MessageStatus code;
 * unixTimestamp is in milliseconds.
 */
public class ChatMessage extends RealmObject {

    private static final String ORIGIN_ANDROID = "ANDROID";

    /**
     * Realm's primary key: a saved message with the same id takes the place of the stored one.
     */
    @PrimaryKey
    private String id;
    private String type;
    private String text;
    private boolean mine;
    private String user;
    private double progress;
    private String customer;
    private String latitude;
    private String longitude;
    private String src;
    private String status;
    /**
     * Formatted with the ChatUtils.YYYY_MM_DD_HH_MM_SS pattern.
     */
    private String date;
    private String time;
    private String origin;
    /**
     * Milliseconds since the epoch, from Date.getTime.
     */
    private long unixTimestamp;

    /**
     * A new message gets a unique id, the current date, time and timestamp, status pending, this
     * platform as origin and an empty text.
     */
    public ChatMessage() {
        Date now = new Date();
        // A random UUID, so messages created on different devices do not collide.
        id = UUID.randomUUID().toString();
        // One Date feeds the timestamp, the date and the time, so the three always agree.
        unixTimestamp = now.getTime();
        // Locale.US keeps the digits ASCII whatever the device's locale.
        date = new SimpleDateFormat(ChatUtils.YYYY_MM_DD_HH_MM_SS, Locale.US).format(now);
        // A fixed 24-hour hour and minute, unlike getTimeMessage, which follows the device
        // setting.
        time = new SimpleDateFormat("HH:mm", Locale.US).format(now);
        status = MessageStatus.PENDIENT.toString();
        origin = ORIGIN_ANDROID;
        text = "";
    }

    /**
     * The send request body: the fields by name, with the app version.
     */
    public Map<String, Object> getParams() {
        // A HashMap, so the key order is unspecified. Fields that are null are still included,
        // with null values.
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("type", type);
        params.put("text", text);
        // The boolean and the numbers are boxed into the map as Boolean, Double and Long.
        params.put("mine", mine);
        params.put("user", user);
        params.put("progress", progress);
        params.put("customer", customer);
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        params.put("src", src);
        params.put("status", status);
        params.put("date", date);
        params.put("time", time);
        params.put("origin", origin);
        params.put("unixTimestamp", unixTimestamp);
        // Adds the app version under Config.APP_VERSION, alongside the message fields.
        params.put(Config.APP_VERSION, Config.MENSAJERO_APP_VERSION);
        return params;
    }

    /**
     * The hour of the message in the device's 12 or 24 hour format.
     */
    public String getTimeMessage(Context context) {
        // Formats unixTimestamp rather than the stored time field. For example, 14:05 shows as
        // "2:05 PM" on a device set to 12-hour time.
        return DateFormat.getTimeFormat(context).format(new Date(unixTimestamp));
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isMine() {
        return mine;
    }

    public void setMine(boolean mine) {
        this.mine = mine;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getOrigin() {
        return origin;
    }
}
