package com.ralvonor.mensajero.models;

import io.realm.RealmObject;

/**
 * The token the signup answer carries; Gson reads it from the "token" key. Stored linked from the
 * user, without a primary key.
 */
public class LoginToken extends RealmObject {

    private String token;

    public String getToken() {
        return token;
    }
}
