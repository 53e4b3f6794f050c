/*
 * Checks that saving the same episode twice through MyListController leaves a single Realm row,
 * with the later saved date and the episode's audio URL. The episode is parsed from JSON with
 * Gson, as the feed delivers it. Realm gets a named default configuration, so the test writes to
 * its own file.
 */
package com.evnotro.cadena.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evnotro.cadena.model.AudioProgramItem;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

/**
 * "Add to your list" stores the episode in the default Realm, once per audioId.
 */
@RunWith(RobolectricTestRunner.class)
public class MyListControllerTest {

    /**
     * One episode whose single audio gives the URL that the stored row must return from getUrl.
     */
    private static final String EPISODE = "{\"id\":\"a-1\",\"title\":\"Entrevista\","
            + "\"audios\":[{\"_CONTENT\":{\"file\":\"https://www.radio.example/a-1.mp3\",\"duration\":1000}}]}";

    @Test
    public void addingAnEpisodeTwiceKeepsOneRowWithTheNewerDate() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Realm.init(context);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("my-list-test.realm").build());
        MyListController controller = new MyListController();

        controller.saveAudio(context, new Gson().fromJson(EPISODE, AudioProgramItem.class));
        Realm realm = Realm.getDefaultInstance();
        // Read after the first save, so the second save's date can be compared with it.
        long firstSaved = realm.where(AudioProgramItem.class).findFirst().getSavedDate();
        // A few milliseconds pass so that the second saved date can be strictly greater.
        Thread.sleep(5);
        // A fresh parse, not the same object, just as a second tap would build it.
        controller.saveAudio(context, new Gson().fromJson(EPISODE, AudioProgramItem.class));

        RealmResults<AudioProgramItem> rows = realm.where(AudioProgramItem.class).findAll();
        assertEquals(1, rows.size());
        assertTrue(rows.first().getSavedDate() > firstSaved);
        assertEquals("https://www.radio.example/a-1.mp3", rows.first().getUrl());
        realm.close();
    }
}
