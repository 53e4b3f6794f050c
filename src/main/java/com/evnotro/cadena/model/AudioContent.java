/*
 * Realm-persisted wrapper around a single Content, used as each entry of AudioProgramItem's audios
 * list.
 */
package com.evnotro.cadena.model;

import io.realm.RealmObject;

public class AudioContent extends RealmObject {

    private Content _CONTENT;

    public Content get_CONTENT() {
        return _CONTENT;
    }

    public void set_CONTENT(Content _CONTENT) {
        this._CONTENT = _CONTENT;
    }
}
