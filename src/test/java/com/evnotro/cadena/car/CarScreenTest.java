/*
 * Drives the car app's station list screen through the androidx car app testing library. setUp
 * builds a session from Cadena3CarAppService, moves it to CREATED and wraps the top screen in a
 * ScreenController. Each test then resumes or destroys that screen, polls with awaitRows until the
 * latest ListTemplate has the expected rows, and taps rows through their click delegates. The
 * PlayerManager singleton is reset before and after each test, and the stub.fail system property
 * makes the station feed fail in one test.
 */
package com.evnotro.cadena.car;

import static android.os.Looper.getMainLooper;
import static com.ralvonor.playermanager.main.support.PlayerManagerTest.addMp3Decoder;
import static com.ralvonor.playermanager.main.support.PlayerManagerTest.resetPlayerManager;
import static com.ralvonor.playermanager.main.support.PlayerManagerTest.stateListeners;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import androidx.car.app.HostInfo;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.model.Item;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.car.app.validation.HostValidator;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.Lifecycle;

import com.evnotro.cadena.Cadena3CarAppService;
import com.evnotro.cadena.R;
import com.ralvonor.playermanager.main.support.PlayerManager;
import com.ralvonor.playermanager.main.support.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * The test is the car host (app-testing): it runs the service's session, reads the templates the
 * screen hands over and taps rows. Stations come from stubs/data/static.cdn.radio.example/app/auto.asp.
 */
@RunWith(RobolectricTestRunner.class)
public class CarScreenTest {

    /**
     * Source of the first station, "Radio Uno". Tapping its row must make this the player's
     * current source.
     */
    private static final String UNO = "https://static.cdn.radio-station.example/live/uno.mp3";

    private TestCarContext carContext;
    private ScreenController screen;

    @Before
    public void setUp() throws Exception {
        // The player is a process-wide singleton; resetting it first keeps a source or state from
        // an earlier test out of this one.
        resetPlayerManager();
        addMp3Decoder();
        carContext = TestCarContext.createCarContext(RuntimeEnvironment.getApplication());
        // Moving the session to CREATED makes it create its first screen and push it onto the
        // screen manager, where getTop finds it.
        new SessionController(new Cadena3CarAppService().onCreateSession(), carContext, new Intent())
                .moveToState(Lifecycle.State.CREATED);
        screen = new ScreenController(carContext.getCarService(TestScreenManager.class).getTop());
    }

    @After
    public void tearDown() throws Exception {
        // Cleared here too, so a failing assertion in the fetch-failure test cannot leave every
        // later fetch failing.
        System.clearProperty("stub.fail");
        resetPlayerManager();
    }

    @Test
    public void showsStationsAndATapPlaysThenStopsOne() throws InterruptedException {
        // RESUMED starts the station fetch; awaitRows then waits for its template.
        screen.moveToState(Lifecycle.State.RESUMED);
        // Three stations plus the reload row.
        List<Item> rows = awaitRows(r -> r.size() == 4);
        assertEquals(Arrays.asList("Radio Uno", "Radio Dos FM", "Radio Rosario", "Recargar"), titles(rows));
        assertEquals("AM 700 - La radio de la ciudad", ((Row) rows.get(0)).getTexts().get(0).toString());
        assertNotNull("station image loaded", ((Row) rows.get(0)).getImage());

        // The first tap plays the station. The playing row then shows the pausa icon, which is how
        // these tests detect it.
        tap(rows.get(0));
        rows = awaitRows(r -> r.size() == 4 && isPausaIcon((Row) r.get(0)));
        assertEquals(UNO, PlayerManager.getInstance(carContext).getCurrentSource());
        assertFalse("only the playing station is marked", isPausaIcon((Row) rows.get(1)));

        // A second tap on the playing row stops playback rather than pausing, so the state ends as
        // stopped.
        tap(rows.get(0));
        awaitRows(r -> r.size() == 4 && !isPausaIcon((Row) r.get(0)));
        assertEquals(PlayerState.stopped, PlayerManager.getInstance(carContext).getState());
    }

    @Test
    public void failedFetchShowsErrorRowAndATapFetchesAgain() throws InterruptedException {
        // The value is the host and path whose fetch must fail. With it set, the screen shows a
        // single error row.
        System.setProperty("stub.fail", "static.cdn.radio.example/app/auto.asp");
        screen.moveToState(Lifecycle.State.RESUMED);
        List<Item> rows = awaitRows(r -> titles(r).contains("Error al cargar contenido"));
        assertEquals(1, rows.size());

        // Cleared before the tap, so the new fetch the error row starts succeeds.
        System.clearProperty("stub.fail");
        tap(rows.get(0));
        rows = awaitRows(r -> r.size() == 4);
        assertEquals("Radio Uno", titles(rows).get(0));
    }

    @Test
    public void stoppingThePlayingAutoplayStationKeepsItStopped() throws Exception {
        // The private autoURL field is changed by reflection and must be set before RESUMED
        // triggers the fetch.
        Field feed = CarScreen.class.getDeclaredField("autoURL");
        feed.setAccessible(true);
        feed.set(screen.getScreen(), feed.get(screen.getScreen()) + "?autoplay"); // Radio Dos autoplays
        screen.moveToState(Lifecycle.State.RESUMED);
        // Row 1 carries the pausa icon with no tap, so autoplay started Radio Dos.
        List<Item> rows = awaitRows(r -> r.size() == 4 && isPausaIcon((Row) r.get(1)));

        // Tapping the autoplaying station stops it, and the later templates must not start it
        // again.
        tap(rows.get(1));
        awaitRows(r -> r.size() == 4 && !isPausaIcon((Row) r.get(1)));
        assertEquals(PlayerState.stopped, PlayerManager.getInstance(carContext).getState());
    }

    @Test
    public void destroyedScreenNoLongerListensToThePlayer() throws Exception {
        // The screen passes through CREATED on its way to DESTROYED. After that it must be gone
        // from the player's listeners, or the singleton would keep a destroyed screen.
        screen.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.DESTROYED);
        assertFalse(stateListeners(carContext).contains(screen.getScreen()));
    }

    @Test
    public void releaseBuildAcceptsOnlyTheCarHosts() {
        // Builds the service itself, not a session, to read the host validator it creates.
        HostValidator validator = Robolectric.buildService(Cadena3CarAppService.class).create().get().createHostValidator();
        assertTrue(validator.getAllowedHosts().containsKey("com.google.android.projection.gearhead"));
        // The uid differs from this process's own, so the host counts as another app.
        assertFalse(validator.isValidHost(new HostInfo("com.example.otherapp", Process.myUid() + 1)));
    }

    private static boolean isPausaIcon(Row row) {
        // Only a resource icon with the id pausa_ico counts; a loaded station image gives false.
        return row.getImage() != null && row.getImage().getIcon().getType() == IconCompat.TYPE_RESOURCE
                && row.getImage().getIcon().getResId() == R.mipmap.pausa_ico;
    }

    private static List<String> titles(List<Item> rows) {
        List<String> titles = new ArrayList<>();
        for (Item row : rows) {
            titles.add(((Row) row).getTitle().toString());
        }
        return titles;
    }

    /**
     * Sends the click as the host would. The empty callback leaves every done method at its
     * default.
     */
    private static void tap(Item row) {
        ((Row) row).getOnClickDelegate().sendClick(new OnDoneCallback() { });
    }

    /** Idles the main looper until the last template the host received has matching rows. */
    private List<Item> awaitRows(Predicate<List<Item>> condition) throws InterruptedException {
        // Up to 750 rounds of 20 ms looper time and 20 ms real sleep, which gives 15 s on the
        // clock before failing.
        for (int i = 0; i < 750; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            List<Template> returned = screen.getTemplatesReturned();
            if (!returned.isEmpty()) {
                // Only the latest template counts, because earlier ones keep the rows as they were
                // before the change.
                List<Item> rows = ((ListTemplate) returned.get(returned.size() - 1)).getSingleList().getItems();
                if (condition.test(rows)) {
                    return rows;
                }
            }
            // The real sleep gives fetches and image loads on other threads time to finish.
            Thread.sleep(20);
        }
        throw new AssertionError("no matching template");
    }

}
