/*
 * Robolectric tests that drive PlayerActivity through its lifecycle with a video URL extra and
 * check the player on its PlayerView. The tests cover four cases: the video plays after setup, the
 * picture-in-picture pause action pauses it, a radio started on PlayerManager pauses it even after
 * a stop and restart, and without the extra the activity finishes. setUp and tearDown clear the
 * PlayerManager singleton by reflection, so no test sees an instance left by another.
 */
package com.ralvonor.playermanager.main.pip.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.ralvonor.playermanager.R;
import com.ralvonor.playermanager.main.pip.delegates.PipActionsDelegate;
import com.ralvonor.playermanager.main.support.PlayerItem;
import com.ralvonor.playermanager.main.support.PlayerManager;
import com.ralvonor.playermanager.main.support.PlayerManagerTest;
import com.ralvonor.playermanager.main.support.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private static final String VIDEO = "https://static.cdn.radio-station.example/video/clip.mp4";
    private static final String RADIO = "https://static.cdn.radio-station.example/live/uno.mp3";

    @Before
    public void setUp() throws Exception {
        // Clearing comes before getInstance, so the activity and the test share a manager newly
        // built on this test's application.
        PlayerManagerTest.resetPlayerManager();
        PlayerManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        PlayerManagerTest.resetPlayerManager();
    }

    @Test
    public void videoUrlBuildsThePlayerOnPlayerView() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra(PlayerActivity.VIDEO_URL, VIDEO);
        // setup() moves the activity through create, start and resume, so the player is asserted
        // on a resumed activity.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerView playerView = controller.get().findViewById(R.id.player_view);

        assertNotNull(playerView.getPlayer());
        assertTrue(playerView.getPlayer().getPlayWhenReady());
        assertFalse(controller.get().isFinishing());
        // The activity is taken to destroyed here so its lifecycle ends within this test.
        controller.pause().stop().destroy();
    }

    @Test
    public void pipPauseActionPausesTheVideo() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra(PlayerActivity.VIDEO_URL, VIDEO);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        Player player = ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
        // The activity is told it entered picture-in-picture, as the system would do, before a PiP
        // action is used.
        activity.onPictureInPictureModeChanged(true, new Configuration());

        // The first action built with true is sent through its PendingIntent; the assertion below
        // shows this action is the one that pauses.
        PipActionsDelegate.Companion.createPipAction(activity, true).get(0).getActionIntent().send();
        // Running the main looper delivers the sent intent before the player is checked.
        shadowOf(getMainLooper()).idle();

        assertFalse(player.getPlayWhenReady());
    }

    @Test
    public void afterStopAndRestartTheVideoStillPausesWhenARadioPlays() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra(PlayerActivity.VIDEO_URL, VIDEO);
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // Stop and restart re-enter onStart and onResume, and the video must still play and still
        // react to the radio afterwards.
        controller.pause().stop().restart().resume();
        Player player = ((PlayerView) controller.get().findViewById(R.id.player_view)).getPlayer();
        assertTrue(player.getPlayWhenReady());

        // Without an MP3 decoder the radio item would end as soon as it is prepared and never
        // report playing.
        PlayerManagerTest.addMp3Decoder();
        // After setUp this returns the same singleton the activity was built with.
        PlayerManager radio = PlayerManager.getInstance(RuntimeEnvironment.getApplication());
        radio.play(new PlayerItem("Radio Uno", "play", "label", "stop", "label", RADIO));
        // Each of up to 2000 rounds moves the looper clock 10 ms and sleeps 5 ms, so the wait is
        // capped near 20 s of looper time and 10 s of sleep.
        for (int i = 0; i < 2000 && radio.getState() != PlayerState.playing; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        // Playing is asserted first, so a timeout fails here and not as a misleading pause
        // failure.
        assertEquals(PlayerState.playing, radio.getState());
        assertFalse(player.getPlayWhenReady());
    }

    @Test
    public void withoutVideoUrlItFinishes() {
        // Built with no intent extras.
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();

        assertTrue(activity.isFinishing());
    }
}
