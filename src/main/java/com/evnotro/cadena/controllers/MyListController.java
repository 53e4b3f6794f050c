/*
 * Saves an audio to the user's list: it sends an analytics event naming the title, then upserts
 * the item into the default Realm with the current time as its saved date.
 */
package com.evnotro.cadena.controllers;

import android.content.Context;

import com.ralvonor.commons.utils.AnalyticsHelper;
import com.evnotro.cadena.R;
import com.evnotro.cadena.model.AudioProgramItem;

import io.realm.Realm;

public class MyListController {

    public static final String DOT = ".";

    public void saveAudio(Context context, final AudioProgramItem item) {

        AnalyticsHelper.track(context,
                context.getString(R.string.EVENT_ACTION_AUDIO_ADD_LIST) + DOT +
                        AnalyticsHelper.beautifyString(item.getTitle()),
                context.getString(R.string.EVENT_LABEL_AUDIO_ADD_LIST) + " " + item.getTitle());


        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        // A match on audioId only gets its date refreshed; otherwise the passed item is stamped,
        // which also changes the caller's object.
        AudioProgramItem realmItem = realm.where(AudioProgramItem.class).equalTo("audioId", item.audioId).findFirst();
        Long millis = System.currentTimeMillis();
        if (realmItem != null) {
            realmItem.setSavedDate(millis);
            realm.copyToRealmOrUpdate(realmItem);
        } else {
            item.setSavedDate(millis);
            realm.copyToRealmOrUpdate(item);
        }
        realm.commitTransaction();
        realm.close();
    }
}
