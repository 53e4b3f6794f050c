/*
 * Drives the radio panel, the live list, the radio info screen and the join list under
 * Robolectric. show hosts each fragment in a freshly built HomeActivity, and idleUntil advances
 * the main looper until network answers land. Each test starts from a reset PlayerManager with an
 * MP3 decoder added, so playback assertions read the shared singleton's state and current source.
 * Failure cases set the stub.fail system property to part of a feed URL and clear it in a finally
 * block, so later steps and tests see working feeds again. Private fields and handlers are read by
 * reflection where the screens expose no getter.
 */
package com.evnotro.cadena.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.evnotro.cadena.R;
import com.evnotro.cadena.RadioInfoActivity;
import com.evnotro.cadena.SorteosActivity;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;

/** Radio panel, live list, radio info and join screens, fed by the stub server. */
@RunWith(RobolectricTestRunner.class)
public class RadioScreensTest {

    /**
     * Base of the stream URLs that the panel rows and the info screen are expected to play; each
     * test appends a file name such as uno.mp3.
     */
    private static final String LIVE = "https://static.cdn.radio-station.example/live/";
    /**
     * The process-wide player, fetched after the reset in setUp so every test sees the instance
     * built for it.
     */
    private PlayerManager player;
    /**
     * Set by show to the most recent HomeActivity; started-activity assertions read its shadow, so
     * it must be the activity the fragment was added to.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        // The reset comes first so getInstance builds a new player rather than returning one left
        // over, perhaps still playing, from an earlier test.
        PlayerManagerTest.resetPlayerManager();
        PlayerManagerTest.addMp3Decoder();
        player = PlayerManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        // Resetting again leaves no player, and no stream it holds, behind for the next test.
        PlayerManagerTest.resetPlayerManager();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void panelListsBothFeedsDropsInvalidEntryAndTapPlaysThenStops() throws Exception {
        Fragment panel = show(new RadiosPanelFragment());
        // The two lists fill from separate feeds, so the wait below checks each count on its own
        // and also waits for the rosario row to be laid out before its text is read.
        RecyclerView general = panel.getView().findViewById(R.id.radio_panel_recycler_view);
        RecyclerView rosario = panel.getView().findViewById(R.id.radio_rosario_panel_recycler_view);
        // The general feed has three entries; the one without adPreRoll is dropped.
        idleUntil(() -> count(general) == 2 && count(rosario) == 1 && row(rosario, 0) != null);
        assertEquals("Radio Uno", text(row(general, 0), R.id.title_radio));
        assertEquals("Radio Rosario", text(row(rosario, 0), R.id.title_radio));
        // A row is the screen less 48 (16 when alone) pixels scaled by the density (3 here): 1080 - 144, 1080 - 48.
        assertEquals(936, row(general, 0).getLayoutParams().width);
        assertEquals(1032, row(rosario, 0).getLayoutParams().width);

        // A click on a stopped row starts its stream; the wait needs both the player state and the
        // row's pause icon before the source is checked.
        row(general, 0).performClick();
        idleUntil(() -> player.getState() == PlayerState.playing && icon(row(general, 0)) == R.mipmap.pausa_ico);
        assertEquals(LIVE + "uno.mp3", player.getCurrentSource());
        // A second click on the same row stops the stream, and the row must show the live icon
        // again.
        row(general, 0).performClick();
        idleUntil(() -> player.getState() == PlayerState.stopped && icon(row(general, 0)) == R.mipmap.envivo_ico);

        // The info button opens RadioInfoActivity for a result, with an info URL carrying the
        // radio's identifier, uno here.
        row(general, 0).findViewById(R.id.radio_info).performClick();
        Intent info = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(RadioInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("https://static.cdn.ralvonor.com/app/radio_info.asp?radio=uno", info.getStringExtra("KEY_RADIO_INFO_URL"));
    }

    @Test
    public void delayRadioShowsDialogPlaysAfterOkAndLongPressRewinds() throws Exception {
        Fragment panel = show(new RadiosPanelFragment());
        RecyclerView general = panel.getView().findViewById(R.id.radio_panel_recycler_view);
        // Row 1 is the second general radio, the one that asks with a dialog before it plays.
        idleUntil(() -> row(general, 1) != null);
        row(general, 1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Ticking the checkbox before OK is what must store the hide-delay-message preference
        // checked below.
        dialog.findViewById(R.id.notShowDialogCheckbox).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A delayed radio has its own pause icon, distinct from the pause_ico of the first test.
        idleUntil(() -> player.getState() == PlayerState.playing && icon(row(general, 1)) == R.mipmap.ic_delay_pause_main);
        assertEquals(LIVE + "dos.mp3", player.getCurrentSource());
        assertTrue(host.getSharedPreferences("HIDE_DELAY_MESSAGE_PREFERENCE", Context.MODE_PRIVATE)
                .getBoolean("HIDE_DELAY_MESSAGE", false));

        View row = row(general, 1);
        // The long press must pause the player while the finger stays down; the ACTION_UP below
        // resumes it and makes the delay text visible as two-digit hours, minutes and seconds.
        row.performLongClick();
        assertTrue(player.isPaused());
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; only the
        // action matters here.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertFalse(player.isPaused());
        TextView delay = row.findViewById(R.id.text_delay_time);
        assertEquals(View.VISIBLE, delay.getVisibility());
        assertTrue(delay.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void failedFeedKeepsGeneralRowsClearsRosarioAndRetries() throws Exception {
        Fragment panel = show(new RadiosPanelFragment());
        RecyclerView general = panel.getView().findViewById(R.id.radio_panel_recycler_view);
        RecyclerView rosario = panel.getView().findViewById(R.id.radio_rosario_panel_recycler_view);
        idleUntil(() -> count(general) == 2 && count(rosario) == 1);
        // envivoItems is read by reflection and its current object kept, so the later wait can
        // tell a fresh fetch from the old result by identity.
        Field items = panel.getClass().getDeclaredField("envivoItems");
        items.setAccessible(true);
        Object loaded = items.get(panel);

        // The feed server is down: a resume fetches both feeds again and both fail.
        System.setProperty("stub.fail", "static.cdn.ralvonor.com/app/radio2016_2018.asp");
        try {
            // Capping the fragment at STARTED and then at RESUMED runs it through pause and
            // resume, which is what triggers the refetch while the property makes it fail.
            FragmentManager fm = panel.getParentFragmentManager();
            fm.beginTransaction().setMaxLifecycle(panel, Lifecycle.State.STARTED).commitNow();
            fm.beginTransaction().setMaxLifecycle(panel, Lifecycle.State.RESUMED).commitNow();
            // The failure empties the rosario list but must leave the two general rows in place.
            idleUntil(() -> count(rosario) == 0);
            assertEquals(2, count(general));
        } finally {
            // Clearing in finally keeps the failure from reaching the retry below or other tests.
            System.clearProperty("stub.fail");
        }
        // With the property cleared, the retry reloads rosario and replaces envivoItems with a new
        // object; the identity check shows a new fetch happened rather than the old list being
        // kept.
        idleUntil(() -> count(rosario) == 1 && items.get(panel) != loaded);
        assertEquals(2, count(general));
    }

    @Test
    public void liveListShowsItsSections() throws Exception {
        Fragment live = show(new EnvivoFragment());
        RecyclerView sections = live.getView().findViewById(R.id.envivo_recycler_view);
        // Two sections are expected, and row 1 must be laid out before its title is read.
        idleUntil(() -> count(sections) == 2 && row(sections, 1) != null);
        assertEquals("Radios", text(row(sections, 0), R.id.envivo_section_title));
        // The nested list's count shows that the first section carries three items of its own.
        assertEquals(3, count(row(sections, 0).findViewById(R.id.envivo_section_items_recycler_view)));
        assertEquals("Video", text(row(sections, 1), R.id.envivo_section_title));
    }

    @Test
    public void liveListGoneBeforeItsFeedFailsIsLeftAlone() throws Exception {
        // The live-list feed fails from the start, so its answer arrives only after the fragment
        // has been removed.
        System.setProperty("stub.fail", "static.cdn.radiostream.example/app/lista-en-vivo.asp");
        try {
            // Only a weak reference is kept so that the test itself does not hold the fragment.
            WeakReference<Fragment> live = new WeakReference<>(show(new EnvivoFragment()));
            ((FragmentActivity) host).getSupportFragmentManager().beginTransaction().remove(live.get()).commitNow();
            // Up to 100 rounds of gc with a 10 ms sleep, about a second, for the removed fragment
            // to be collected; the assertNull then shows that nothing pending still holds it.
            for (int i = 0; i < 100 && live.get() != null; i++) {
                System.gc();
                Thread.sleep(10);
            }
            assertNull(live.get());
            // The failed fetch comes back now, with no fragment to retry it.
            HomeActivityTest.idle(100);
        } finally {
            System.clearProperty("stub.fail");
        }
    }

    @Test
    public void radioInfoShowsTitlePlaysItsStreamAndMensajeroComesBack() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RadioInfoActivity.class)
                .putExtra("KEY_RADIO_INFO_URL", "https://static.cdn.ralvonor.com/app/radio_info.asp?radio=uno");
        // setup runs create, start and resume, so the info fragment starts its fetch at once.
        Activity activity = Robolectric.buildActivity(RadioInfoActivity.class, intent).setup().get();
        // The toolbar title is searched from the decor view, since it sits outside the content
        // frame.
        idleUntil(() -> "Radio Uno".equals(text(activity.getWindow().getDecorView(), R.id.toolbar_title)));
        assertEquals("Radio Uno", text(activity.findViewById(R.id.content_frame), R.id.title_radio));
        assertEquals(2, count(activity.findViewById(R.id.radio_info_audios_recycler_view)));

        // Clicking the info layout toggles the same stream the panel row plays: the first click
        // plays it and the second stops it.
        activity.findViewById(R.id.radio_info_layout).performClick();
        idleUntil(() -> player.getState() == PlayerState.playing);
        assertEquals(LIVE + "uno.mp3", player.getCurrentSource());
        activity.findViewById(R.id.radio_info_layout).performClick();
        idleUntil(() -> player.getState() == PlayerState.stopped);

        // The second toolbar button must finish the screen with RESULT_OK and a MENSAJERO_CUSTOMER
        // extra naming the radio's chat, radio-uno.
        activity.findViewById(R.id.button_title_two).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("radio-uno", shadowOf(activity).getResultIntent().getStringExtra("MENSAJERO_CUSTOMER"));
    }

    @Test
    public void radioInfoClosedBeforeItsFetchFailsRetriesNoMore() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RadioInfoActivity.class)
                .putExtra("KEY_RADIO_INFO_URL", "https://static.cdn.ralvonor.com/app/radio_info.asp?radio=uno");
        // The info fetch fails from its first call, so any retry would have to be queued on the
        // fragment's handler.
        System.setProperty("stub.fail", "static.cdn.ralvonor.com/app/radio_info.asp");
        try {
            ActivityController<RadioInfoActivity> screen = Robolectric.buildActivity(RadioInfoActivity.class, intent).setup();
            // The fragment is kept so that its handler can still be inspected after the activity
            // is destroyed.
            Fragment info = screen.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
            screen.get().findViewById(R.id.toolbar_close).performClick();
            // Pause, stop and destroy complete the lifecycle after the close button, so the
            // fragment is torn down before the failed answer comes back.
            screen.pause().stop().destroy();
            // A second is time enough for the failed answer; the closed screen must have no retry posted.
            for (int i = 0; i < 50; i++) {
                // The real 10 ms sleep lets the request's worker thread answer while the looper
                // clock is moved on 20 ms per round.
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(10);
            }
            Field handler = RadioInfoFragment.class.getDeclaredField("updateRadioInfoHandler");
            handler.setAccessible(true);
            // hasMessages(0) also counts Runnables queued with post, since those carry a what of
            // 0.
            assertFalse(((Handler) handler.get(info)).hasMessages(0));
        } finally {
            System.clearProperty("stub.fail");
        }
    }

    @Test
    public void joinListOpensSmsAppLinkOrInstalledAppAndContestsInfoOpensSorteos() throws Exception {
        Fragment join = show(new JoinFragment());
        ListView list = join.getView().findViewById(R.id.join_list);
        // The list stays hidden until the join feed arrives; four rows are expected once it shows.
        idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 4);

        // performItemClick takes the row view, its position and its id; row 0 is an sms entry and
        // must open a VIEW intent on the sms: scheme.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent sms = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:27000", sms.getDataString());
        // WhatsApp is not installed, so its row opens its android_data link.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals("https://www.radio-station.example/participa/", shadowOf(host).getNextStartedActivity().getDataString());
        // Once WhatsApp is installed, the row opens it with the row's parameters.
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        // Registering a MAIN/LAUNCHER activity for the package lets the package manager resolve a
        // launch intent for it; after that the same row must start that activity instead of
        // opening the link.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = shadowOf(host.getPackageManager()).addActivityIfNotPresent(whatsapp);
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(whatsapp.getPackageName()), launcher);
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent app = shadowOf(host).getNextStartedActivity();
        assertEquals(whatsapp, app.getComponent());
        assertEquals("5493510000000@s.whatsapp.net", app.getStringExtra("jid"));

        // Row 1's info button opens SorteosActivity; building that activity from the captured
        // intent checks that its text loads and starts with Bases.
        list.getChildAt(1).findViewById(R.id.join_info).performClick();
        Intent sorteos = shadowOf(host).getNextStartedActivity();
        assertEquals(SorteosActivity.class.getName(), sorteos.getComponent().getClassName());
        SorteosActivity contests = Robolectric.buildActivity(SorteosActivity.class, sorteos).setup().get();
        assertTrue(text(contests.getWindow().getDecorView(), R.id.sorteos_text).startsWith("Bases"));
    }

    @Test
    public void joinListBackFromTheBackStackRetriesAFailedFeed() throws Exception {
        Fragment join = show(new JoinFragment());
        idleUntil(() -> join.getView().findViewById(R.id.join_list).getVisibility() == View.VISIBLE);
        FragmentManager fm = join.getParentFragmentManager();
        // Replacing the join fragment with an empty one on the back stack takes it off screen,
        // while popping later brings the same instance back.
        fm.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        // commit only schedules the transaction; executePendingTransactions applies it before the
        // failure is switched on.
        fm.executePendingTransactions();
        System.setProperty("stub.fail", "static.cdn.radio.example/app/participa_2021.xml");
        try {
            // The pop shows the join fragment again and refetches the feed, which now fails, so
            // after the idle rounds the list must be hidden.
            fm.popBackStackImmediate();
            HomeActivityTest.idle(100);
            assertEquals(View.GONE, join.getView().findViewById(R.id.join_list).getVisibility());
        } finally {
            System.clearProperty("stub.fail");
        }
        // Five seconds on, the feed is fetched again.
        ListView list = join.getView().findViewById(R.id.join_list);
        // The wait allows 400 rounds of 20 ms, eight seconds of looper time, which covers the
        // five-second retry.
        idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 4);
    }

    /** Hosts a fragment of this package in the home screen, as the app does. */
    private Fragment show(Fragment fragment) {
        // Each call builds a new HomeActivity and replaces host, so started-activity checks always
        // read the activity holding the latest fragment.
        HomeActivityTest.startAsTheDevice(RuntimeEnvironment.getApplication());
        host = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((FragmentActivity) host).getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static View row(RecyclerView list, int position) {
        // Null until the adapter position has a bound view holder, which is why the waits test
        // row(...) != null before anything reads from it.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static int count(RecyclerView list) {
        // A list with no adapter yet counts as empty, so the waits can poll before a feed has set
        // one.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static String text(View parent, int id) {
        // Throws when the id is missing or is not a TextView; inside idleUntil such a throw ends
        // the wait as an AssertionError.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // Returns the resource id the play button's drawable was created from, or 0 for a row not
        // yet laid out, so icon comparisons fail until the row exists.
        return row == null ? 0 : shadowOf(((ImageView) row.findViewById(R.id.play_stop_button)).getDrawable()).getCreatedFromResId();
    }

    /** Moves the main looper's clock (Volley, Glide and ExoPlayer answer there) until cond holds. */
    private static void idleUntil(Check cond) {
        try {
            // At most 400 rounds, each moving the looper 20 ms and sleeping 10 ms of real time for
            // worker threads: eight seconds of looper time in all. A condition that throws stops
            // the wait at once.
            for (int i = 0; i < 400 && !cond.ok(); i++) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(10);
            }
            // Checked once more, so a timeout fails with the condition still false.
            assertTrue(cond.ok());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Like BooleanSupplier but allowed to throw, so conditions can read fields through reflection.
     */
    private interface Check {
        boolean ok() throws Exception;
    }
}
