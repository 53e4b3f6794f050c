package com.ralvonor.playermanager.main.support;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaFormat;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.MimeTypes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the stub server's live radios, which never end, so the player stays on its item.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerManagerTest {

    private static final String UNO = "https://static.cdn.radio-station.example/live/uno.mp3";
    private static final String DOS = "https://static.cdn.radio-station.example/live/dos.mp3";

    private PlayerManager playerManager;
    private final List<PlayerState> states = new ArrayList<>();

    /**
     * Forgets the singleton, as a new process would. Its player is not released: one left by an
     * earlier test can wait forever for its playback thread on Robolectric's paused clock.
     */
    public static void resetPlayerManager() throws Exception {
        Field field = PlayerManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Who the player tells of its state changes now (a live view of its private list). */
    public static List<?> stateListeners(Context context) throws Exception {
        Field field = PlayerManager.class.getDeclaredField("playerStateListeners");
        field.setAccessible(true);
        return (List<?>) field.get(PlayerManager.getInstance(context));
    }

    /**
     * An MP3 decoder, so the audio renderer takes the stream (Robolectric's codec hands the bytes on);
     * with no renderer a live item would end as soon as it is prepared.
     */
    public static void addMp3Decoder() {
        MediaFormat mp3 = new MediaFormat();
        mp3.setString(MediaFormat.KEY_MIME, MimeTypes.AUDIO_MPEG);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(mp3).build()).build());
        MediaCodecUtil.clearDecoderInfoCache();
    }

    /**
     * Advances the main looper's clock 10 ms at a time, letting the player's threads run between
     * steps, until playing was announced or 20 s of real time have passed.
     */
    private void idleUntilPlaying() throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!states.contains(PlayerState.playing) && System.nanoTime() < deadline) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    @Before
    public void setUp() throws Exception {
        addMp3Decoder();
        resetPlayerManager();
        playerManager = PlayerManager.getInstance(RuntimeEnvironment.getApplication());
        playerManager.addPlayerStateListener(states::add);
    }

    @After
    public void tearDown() throws Exception {
        resetPlayerManager();
    }

    @Test
    public void playItemGoesThroughBufferingToPlayingAndStopClearsIt() throws Exception {
        playerManager.play(new PlayerItem("Radio Uno", "play", "label", "stop", "label", UNO));
        idleUntilPlaying();

        assertEquals(Arrays.asList(PlayerState.buffering, PlayerState.playing), states.subList(0, 2));
        assertEquals(UNO, playerManager.getCurrentSource());
        assertFalse(playerManager.isPlayList());
        assertEquals(1, ShadowLog.getLogsForTag("Tracker").size()); // the play event, sent once

        playerManager.stop();
        assertEquals(PlayerState.stopped, playerManager.getState());
        assertEquals("", playerManager.getCurrentSource());
    }

    @Test
    public void pauseAndResumeAreToldAndAPlayAfterPausePlays() throws Exception {
        playerManager.play(new PlayerItem("Radio Uno", "play", "label", "stop", "label", UNO));
        idleUntilPlaying();
        playerManager.pause();
        assertEquals(PlayerState.paused, playerManager.getState());
        playerManager.resume();
        assertEquals(PlayerState.playing, playerManager.getState());

        playerManager.pause();
        states.clear();
        playerManager.play(new PlayerItem("Radio Dos", "play", "label", "stop", "label", DOS));
        idleUntilPlaying();
        assertEquals(PlayerState.playing, playerManager.getState());
    }

    @Test
    public void transientFocusLossLowersTheVolumeAStepItsGainRaisesItAndStopGivesFocusBack() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        playerManager.play(new PlayerItem("Radio Uno", "play", "label", "stop", "label", UNO));
        idleUntilPlaying();
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        playerManager.stop();
        assertSame(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void playListMovesThroughItsSourcesAndStopClearsIt() throws Exception {
        playerManager.playList(Arrays.asList(UNO, DOS));
        idleUntilPlaying();
        assertTrue(playerManager.isPlayList());
        assertEquals(UNO, playerManager.getCurrentSource());

        assertTrue(playerManager.nextTrack());
        assertEquals(DOS, playerManager.getCurrentSource());
        assertTrue(playerManager.previousTrack());
        assertEquals(UNO, playerManager.getCurrentSource());

        playerManager.stop();
        assertFalse(playerManager.isPlayList());
        assertEquals("", playerManager.getCurrentSource());
    }
}
