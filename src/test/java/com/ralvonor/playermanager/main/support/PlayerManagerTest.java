package com.ralvonor.playermanager.main.support;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerManagerTest {

    private PlayerManager playerManager;
    private final List<PlayerState> states = new ArrayList<>();
    private HttpServer server;
    private final CountDownLatch release = new CountDownLatch(1);

    /** A silent 8 kHz mono 16-bit PCM WAV of the given length. */
    public static byte[] wav(int seconds) {
        int dataSize = 8000 * 2 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        return b.array();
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

    /**
     * Advances the main looper's clock 10 ms at a time, letting the playback thread run between
     * steps, until the condition holds or 20 s of real time have passed.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /**
     * Robolectric's AudioTrack plays whatever it is given at once, so a whole file would end in a
     * step. Like a live radio, each path here announces 60 s, sends 4 s and then holds on, so the
     * player reaches playing and stays on its item.
     */
    private String liveUrl(String path) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", exchange -> {
                exchange.getResponseHeaders().add("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(Arrays.copyOf(wav(60), 44 + 8000 * 2 * 4));
                    out.flush();
                    release.await(30, TimeUnit.SECONDS);
                } catch (Exception ignored) {
                    // The player closed the connection.
                }
            });
            server.start();
        }
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    @Before
    public void setUp() throws Exception {
        resetPlayerManager();
        playerManager = PlayerManager.getInstance(RuntimeEnvironment.getApplication());
        playerManager.addPlayerStateListener(states::add);
    }

    @After
    public void tearDown() throws Exception {
        resetPlayerManager();
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void playItemGoesThroughBufferingToPlayingAndStopClearsIt() throws Exception {
        String source = liveUrl("/radio.wav");
        playerManager.play(new PlayerItem("Radio uno", "play", "label", "stop", "label", source));
        idleUntil(() -> states.contains(PlayerState.playing));

        assertEquals(Arrays.asList(PlayerState.buffering, PlayerState.playing), states.subList(0, 2));
        assertEquals(source, playerManager.getCurrentSource());
        assertFalse(playerManager.isPlayList());

        playerManager.stop();
        assertEquals(PlayerState.stopped, playerManager.getState());
        assertEquals("", playerManager.getCurrentSource());
    }

    @Test
    public void playListMovesThroughItsSourcesAndStopClearsIt() throws Exception {
        String first = liveUrl("/a.wav");
        String second = liveUrl("/b.wav");
        playerManager.playList(Arrays.asList(first, second));
        idleUntil(() -> states.contains(PlayerState.playing));
        assertTrue(playerManager.isPlayList());
        assertEquals(first, playerManager.getCurrentSource());

        assertTrue(playerManager.nextTrack());
        assertEquals(second, playerManager.getCurrentSource());
        assertTrue(playerManager.previousTrack());
        assertEquals(first, playerManager.getCurrentSource());

        playerManager.stop();
        assertFalse(playerManager.isPlayList());
        assertEquals("", playerManager.getCurrentSource());
    }
}
