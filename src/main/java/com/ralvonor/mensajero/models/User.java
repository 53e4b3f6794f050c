/*
 * Realm-stored chat user whose fields are filled through setters. It turns them into two maps:
 * getParams for the signup request body and getUserAttributes for the push service. The id is the
 * primary key. The login token is a linked LoginToken object, kept apart from both maps.
 */
package com.ralvonor.mensajero.models;

import java.util.HashMap;
import java.util.Map;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The chat user, keyed by id (the login token once signed up).
 */
public class User extends RealmObject {

    /**
     * Realm primary key: at most one stored User per id.
     */
    @PrimaryKey
    private String id;
    private String name;
    private String pathImageProfile;
    private int history;
    private String type;
    private String login;
    private String sex;
    private String socialId;
    private String email;
    private String platform;
    private String prefixNumber;
    private String phoneNumber;
    /**
     * A linked object, not the token string itself. It is null until setLoginToken is called and
     * is left out of getParams.
     */
    private LoginToken loginToken;

    /**
     * The signup request body: every field but the login token, by field name.
     */
    public Map<String, Object> getParams() {
        // A new map on each call. Unset String fields go in as null values.
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("name", name);
        params.put("pathImageProfile", pathImageProfile);
        // history is autoboxed to Integer, so the body carries a number, 0 when unset, and not a
        // string.
        params.put("history", history);
        params.put("type", type);
        params.put("login", login);
        params.put("sex", sex);
        params.put("socialId", socialId);
        params.put("email", email);
        params.put("platform", platform);
        params.put("prefixNumber", prefixNumber);
        params.put("phoneNumber", phoneNumber);
        return params;
    }

    /**
     * The push service attributes, as EditProfileFragment also builds them: name, picture and the
     * prefix and number joined.
     */
    public Map<String, String> getUserAttributes() {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("name", name);
        attributes.put("pathToImageProfile", pathImageProfile);
        // Concatenation writes a null part as the text "null": a prefix of "+1" with a null number
        // gives "+1null".
        attributes.put("phoneNumber", prefixNumber + phoneNumber);
        return attributes;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPathImageProfile() {
        return pathImageProfile;
    }

    public void setPathImageProfile(String pathImageProfile) {
        this.pathImageProfile = pathImageProfile;
    }

    public int getHistory() {
        return history;
    }

    public void setHistory(int history) {
        this.history = history;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setSocialId(String socialId) {
        this.socialId = socialId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getPrefixNumber() {
        return prefixNumber;
    }

    public void setPrefixNumber(String prefixNumber) {
        this.prefixNumber = prefixNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public LoginToken getLoginToken() {
        return loginToken;
    }

    public void setLoginToken(LoginToken loginToken) {
        this.loginToken = loginToken;
    }
}
