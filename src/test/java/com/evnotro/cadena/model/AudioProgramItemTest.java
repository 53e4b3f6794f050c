/*
 * Checks that an episode parsed without an audios array fails validate instead of throwing, with
 * Realm initialised first.
 */
package com.evnotro.cadena.model;

import static org.junit.Assert.assertFalse;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioProgramItemTest {

    @Test
    public void anEpisodeWithoutAudiosIsDroppedNotACrash() {
        Realm.init(RuntimeEnvironment.getApplication());
        AudioProgramItem item = new Gson().fromJson("{\"id\":\"a-1003\",\"title\":\"Aviso sin audio\"}",
                AudioProgramItem.class);
        assertFalse(item.validate());
    }
}
