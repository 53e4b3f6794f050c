package com.ralvonor.playermanager.main.support;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PlayerManager playerManager;
    private final List<PlayerState> states = new ArrayList<>();

    /** Writes a silent 8 kHz mono 16-bit PCM WAV and returns its file:// URI. */
    public static String wav(File file, int seconds) throws IOException {
        int dataSize = 8000 * 2 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file.toURI().toString();
    }

    /** Forgets the singleton, as a new process would, releasing its player. */
    public static void resetPlayerManager() throws Exception {
        Field field = PlayerManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        PlayerManager old = (PlayerManager) field.get(null);
        if (old != null) {
            old.getPlayer().release();
        }
        field.set(null, null);
    }

    /** Advances the main looper's clock until the manager reports the state. */
    public static void idleUntil(PlayerManager manager, PlayerState state) {
        for (int i = 0; i < 300 && manager.getState() != state; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertEquals(state, manager.getState());
    }

    @Before
    public void setUp() throws Exception {
        resetPlayerManager();
        playerManager = PlayerManager.getInstance(ApplicationProvider.getApplicationContext());
        playerManager.addPlayerStateListener(states::add);
    }

    @After
    public void tearDown() throws Exception {
        resetPlayerManager();
    }

    @Test
    public void playItemGoesThroughBufferingToPlayingAndStopClearsIt() throws Exception {
        String source = wav(folder.newFile("a.wav"), 3);
        playerManager.play(new PlayerItem("Tono uno", "play", "label", "stop", "label", source));
        idleUntil(playerManager, PlayerState.playing);

        assertEquals(Arrays.asList(PlayerState.buffering, PlayerState.playing), states);
        assertEquals(source, playerManager.getCurrentSource());
        assertFalse(playerManager.isPlayList());

        playerManager.stop();
        idleUntil(playerManager, PlayerState.stopped);
        assertEquals("", playerManager.getCurrentSource());
    }

    @Test
    public void playListMovesThroughItsSources() throws Exception {
        String first = wav(folder.newFile("a.wav"), 3);
        String second = wav(folder.newFile("b.wav"), 3);
        playerManager.playList(Arrays.asList(first, second));
        idleUntil(playerManager, PlayerState.playing);
        assertTrue(playerManager.isPlayList());
        assertEquals(first, playerManager.getCurrentSource());

        assertTrue(playerManager.nextTrack());
        idleUntil(playerManager, PlayerState.playing);
        assertEquals(second, playerManager.getCurrentSource());

        assertTrue(playerManager.previousTrack());
        idleUntil(playerManager, PlayerState.playing);
        assertEquals(first, playerManager.getCurrentSource());

        playerManager.stop();
        assertFalse(playerManager.isPlayList());
        assertEquals("", playerManager.getCurrentSource());
    }

    @Test
    public void playListPlaysOnToTheNextSourceAndEndsStopped() throws Exception {
        String first = wav(folder.newFile("a.wav"), 1);
        String second = wav(folder.newFile("b.wav"), 1);
        playerManager.playList(Arrays.asList(first, second));
        idleUntil(playerManager, PlayerState.playing);
        for (int i = 0; i < 300 && playerManager.getCurrentSource().equals(first); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertEquals(second, playerManager.getCurrentSource());

        assertFalse(playerManager.nextTrack());
        idleUntil(playerManager, PlayerState.stopped);
        assertFalse(playerManager.isPlayList());
    }
}
