/*
 * Robolectric UI tests of the audio screens: the programs list in home's news tabs, a program's
 * episodes and their search, playing, the row's popup menu for your list and downloads, and the
 * your-list screen. Home tests start the app as the device does and build HomeActivity. Other
 * tests add AudiosProgramFragment or YourListFragment straight into an activity's content. Each
 * test starts with the player created and the saved audios deleted, and ends by stopping the
 * player and restoring the default time zone. waitFor polls until the views reach the wanted
 * state.
 */
package com.evnotro.cadena.ui;

import static com.evnotro.cadena.ui.NewsTabsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evnotro.cadena.R;
import com.evnotro.cadena.adapter.AudioProgramsAdapter;
import com.evnotro.cadena.adapter.AudiosMainAdapter;
import com.evnotro.cadena.model.AudioProgramItem;
import com.google.gson.Gson;
import com.ralvonor.playermanager.main.support.PlayerManager;
import com.ralvonor.playermanager.main.support.PlayerManagerTest;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/** Programs (from home's news tabs, and again after a failed feed), episodes, search, playing, the row menu and your list. */
@RunWith(RobolectricTestRunner.class)
public class AudiosTest {

    /**
     * Episode audio URLs from the feed. EP2 also serves for an item added by hand and for the
     * second saved audio.
     */
    private static final String EP1 = "https://static.cdn.radio-station.example/audios/ep1001.mp3";
    private static final String EP2 = "https://static.cdn.radio-station.example/audios/ep1002.wav";
    /** Home's news tabs show their content below the radio panel: room enough on a phone's screen. */
    private static final String PHONE = "w360dp-h640dp-xxhdpi";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startApp() {
        // As the application does at start: the player first (fragments ask for it without a context).
        PlayerManager.getInstance(context);
        // Realm must be initialised before clearRealm opens the default instance.
        Realm.init(context);
        // Removes episodes saved by earlier tests in the same process.
        clearRealm();
    }

    @After
    public void stopPlayer() {
        // The player singleton outlives each test's activities, so it is stopped here.
        PlayerManager.getInstance(context).stop();
        // null restores the JVM's default zone after a test changes it.
        TimeZone.setDefault(null);
    }

    @Test
    @Config(qualifiers = PHONE)
    public void programsListOpensAProgramsEpisodesAndSearchFiltersByTitle() throws Exception {
        // Set before the activity is built, so the episode lengths are formatted while this zone
        // is the default.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        HomeActivity activity = homeActivity();
        Fragment tab = openAudiosTab(activity);
        RecyclerView programs = activity.findViewById(R.id.audios_main_list);
        // The feed's two programs.
        waitFor(() -> programs.getChildCount() == 2);
        assertEquals("La Mañana", text(programs.getChildAt(0), R.id.program_title));

        // Clicking a program replaces the tab's content with its episodes fragment, which gets the
        // program id as the "uid" argument.
        programs.getChildAt(0).performClick();
        waitFor(() -> tab.getChildFragmentManager().findFragmentById(R.id.tab_fragment_container)
                .getClass().getSimpleName().equals("AudiosProgramFragment"));
        assertEquals("tx-101", tab.getChildFragmentManager().findFragmentById(R.id.tab_fragment_container)
                .getArguments().getString("uid"));
        RecyclerView episodes = activity.findViewById(R.id.audios_program_list);
        // Header + two episodes; the one without audios is dropped.
        waitFor(() -> episodes.getAdapter().getItemCount() == 3 && episodes.getChildCount() == 3);
        assertEquals("Entrevista al intendente", text(episodes.getChildAt(1), R.id.audio_program_text));
        // One second, whatever the zone's offset (half an hour here).
        assertEquals("00:01", text(episodes.getChildAt(1), R.id.audio_program_length));
        // A fragment is now pushed inside the tab, so back returns to the programs list.
        assertTrue(((FragmentTab) tab).canGoBack());

        View header = episodes.getChildAt(0);
        ((TextView) header.findViewById(R.id.audios_search_field)).setText("PRONÓSTICO");
        header.findViewById(R.id.audios_search_lens).performClick();
        RecyclerView filtered = activity.findViewById(R.id.audios_program_list);
        // The header plus the one matching episode.
        waitFor(() -> filtered.getAdapter().getItemCount() == 2 && filtered.getChildCount() == 2);
        assertEquals("El pronóstico para el fin de semana", text(filtered.getChildAt(1), R.id.audio_program_text));
    }

    @Test
    @Config(qualifiers = PHONE)
    public void aProgramRowOpensItsOwnProgramAfterAnEarlierRowIsRemoved() throws Exception {
        HomeActivity activity = homeActivity();
        Fragment tab = openAudiosTab(activity);
        RecyclerView programs = activity.findViewById(R.id.audios_main_list);
        waitFor(() -> programs.getChildCount() == 2);
        // The second row moves up without a rebind.
        ((AudiosMainAdapter) programs.getAdapter()).remove(0);
        waitFor(() -> programs.getChildCount() == 1);
        programs.getChildAt(0).performClick();
        waitFor(() -> tab.getChildFragmentManager().findFragmentById(R.id.tab_fragment_container)
                instanceof AudiosProgramFragment);
        assertEquals("tx-102", tab.getChildFragmentManager().findFragmentById(R.id.tab_fragment_container)
                .getArguments().getString("uid"));
    }

    @Test
    @Config(qualifiers = PHONE)
    public void failedProgramsFeedIsFetchedAgainFiveSecondsLater() throws Exception {
        HomeActivity home = homeActivity();
        // Set after home is built, so only the programs request fails.
        System.setProperty("stub.fail", "www.radio-station.example/api/es/app/programs");
        try {
            openAudiosTab(home);
            waitFor(() -> home.findViewById(R.id.audios_main_list) != null);
            // The feed fails: three seconds on, the list is still empty.
            HomeActivityTest.idle(300);
            assertEquals(0, ((RecyclerView) home.findViewById(R.id.audios_main_list)).getChildCount());
        } finally {
            // Cleared in finally, so later fetches succeed even if an assertion above fails.
            System.clearProperty("stub.fail");
        }
        RecyclerView programs = home.findViewById(R.id.audios_main_list);
        // There is no second tap; the list fills only through the retry.
        waitFor(() -> programs.getChildCount() == 2);
    }

    @Test
    public void anEpisodePlays() throws Exception {
        FragmentActivity home = homeActivity();
        // Hidden first, so waiting for it to be visible shows that starting playback brings the
        // toolbar back.
        View toolbar = (View) home.getClass().getMethod("getToolbarControl").invoke(home);
        toolbar.setVisibility(View.INVISIBLE);
        RecyclerView episodes = openEpisodes(home);
        // An episode added above the first one moves its row down without a rebind.
        ((AudioProgramsAdapter) episodes.getAdapter()).add(new AudioProgramItem("Clima", EP2, "", "Nuevo", "a-9", ""), 1);
        waitFor(() -> episodes.getChildCount() == 4);
        // Sampled after the rows are bound and before playback, so the final comparison covers
        // only what playing changes.
        List<Integer> realmUse = realmUse();
        // Position 2, not 1: the added episode sits at 1, which moved the first feed episode (EP1)
        // down.
        View first = episodes.findViewHolderForAdapterPosition(2).itemView;
        first.performClick();
        assertEquals(EP1, PlayerManager.getInstance(context).getCurrentSource());
        waitFor(() -> toolbar.getVisibility() == View.VISIBLE);
        // The playing row's background turns into a plain color once the player's state rebinds
        // the rows.
        waitFor(() -> first.getBackground() instanceof ColorDrawable);
        assertEquals(ContextCompat.getColor(context, R.color.playlist_current_audio),
                ((ColorDrawable) first.getBackground()).getColor());
        // Each player state rebinds the rows and the header; none leaves a Realm reference or listener.
        assertEquals(realmUse, realmUse());
    }

    @Test
    public void addToYourListThenYourListShowsIt() throws Exception {
        FragmentActivity home = homeActivity();
        RecyclerView episodes = openEpisodes(home);
        // Row 1 is the first episode; row 0 is the header.
        menuAction(episodes.getChildAt(1), R.id.audio_program_your_list);
        // The row's image switches to in_my_list as soon as the episode is saved.
        assertEquals(R.drawable.in_my_list, shadowOf(((ImageView) episodes.getChildAt(1)
                .findViewById(R.id.audio_program_image)).getDrawable()).getCreatedFromResId());

        RecyclerView list = openYourList(home);
        // The header plus the one saved episode.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Entrevista al intendente", text(list.getChildAt(1), R.id.audio_program_text));
    }

    @Test
    public void downloadEnqueuesAndMarksTheRow() throws Exception {
        // Granted so the download action does not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A plain activity is enough here, since the episodes fragment goes straight into its
        // content.
        FragmentActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView episodes = openEpisodes(activity);
        // Progress polls are held back: the shadow's cursor gives no sizes.
        ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
        menuAction(episodes.getChildAt(1), R.id.audio_program_download);

        ShadowDownloadManager manager = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        Realm realm = Realm.getDefaultInstance();
        AudioProgramItem stored = realm.where(AudioProgramItem.class).equalTo("audioId", "a-1001").findFirst();
        assertTrue(stored.getDownloadedPath().endsWith("/Cadena_3/a-1001.mp3"));
        // The download id stored on the episode must find the enqueued request.
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(stored.getDownloadId()));
        realm.close();
        assertEquals(EP1, request.getUri().toString());
        episodes.getChildAt(1).findViewById(R.id.audio_program_actions).performClick();
        // Once the episode is downloading, its reopened menu has no download item.
        assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.audio_program_download));
        ShadowPopupMenu.getLatestPopupMenu().dismiss();

        // Once the download has ended, the episode's row shows the downloaded icon.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A newly opened list reads the status again, so it shows the finished download.
        RecyclerView again = openEpisodes(activity);
        assertEquals(R.drawable.downloaded_icon, shadowOf(((ImageView) again.getChildAt(1)
                .findViewById(R.id.audio_program_image)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void episodesBackFromTheBackStackFollowThePlayerAndLetTheOldAdapterGo() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView.Adapter<?> old = openEpisodes(activity).getAdapter();
        // android.R.id.content holds the episodes fragment that openEpisodes added.
        Fragment episodes = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The replace with a back stack entry destroys the episodes view and its adapter but keeps
        // the fragment.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        List<?> listeners = PlayerManagerTest.stateListeners(context);
        // The adapter of the destroyed view must not remain a player listener.
        assertFalse(listeners.contains(old));
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Back on screen, the fragment itself listens to the player again.
        assertTrue(listeners.contains(episodes));
    }

    @Test
    public void yourListPlaysAllAndNextMovesOn() throws Exception {
        RecyclerView list = openYourList(homeWithTwoSavedAudios());
        View header = list.getChildAt(0);
        // Play all starts your list as a playlist. EP2 comes first because its saved date, 1001,
        // is later than EP1's 1000.
        header.findViewById(R.id.play_track).performClick();
        PlayerManager player = PlayerManager.getInstance(context);
        assertTrue(player.isPlayList());
        assertEquals(EP2, player.getCurrentSource());
        // Next moves on to the older audio, EP1.
        header.findViewById(R.id.next_track).performClick();
        assertEquals(EP1, player.getCurrentSource());
    }

    @Test
    public void deleteAllEmptiesYourList() throws Exception {
        FragmentActivity home = homeWithTwoSavedAudios();
        RecyclerView list = openYourList(home);
        list.getChildAt(0).findViewById(R.id.delete_list).performClick();
        // Confirms the deletion through the dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the header row remains.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        Realm realm = Realm.getDefaultInstance();
        assertEquals(0, realm.where(AudioProgramItem.class).findAll().size());
        realm.close();
        assertEquals(context.getString(R.string.empty_your_list_results),
                ((TextView) home.findViewById(R.id.your_list_status_text)).getText().toString());
    }

    private HomeActivity homeActivity() {
        HomeActivityTest.startAsTheDevice(RuntimeEnvironment.getApplication());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Cleared again after the build, so each test starts without saved audios whatever home's
        // start-up stored.
        clearRealm();
        return home;
    }

    /** This thread's references to the default Realm and its change listeners, as the stand-in counts them. */
    private static List<Integer> realmUse() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        // Private fields read by reflection. The getDefaultInstance above adds one reference in
        // every sample, so two samples still compare equally.
        Field references = Realm.class.getDeclaredField("references");
        Field listeners = Realm.class.getDeclaredField("listeners");
        references.setAccessible(true);
        listeners.setAccessible(true);
        List<Integer> use = Arrays.asList(references.getInt(realm), ((List<?>) listeners.get(realm)).size());
        // Closed to give back the reference taken above.
        realm.close();
        return use;
    }

    private static void clearRealm() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Deletes only AudioProgramItem rows; other classes in the default Realm stay.
        realm.where(AudioProgramItem.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
    }

    /** Two saved audios, the second one newer. */
    private FragmentActivity homeWithTwoSavedAudios() throws Exception {
        FragmentActivity home = homeActivity();
        AudioProgramItem[] items = new Gson().fromJson("[{\"id\":\"a-1\",\"title\":\"Uno\",\"audios\":[{\"_CONTENT\":{\"file\":\""
                + EP1 + "\"}}]},{\"id\":\"a-2\",\"title\":\"Dos\",\"audios\":[{\"_CONTENT\":{\"file\":\"" + EP2 + "\"}}]}]",
                AudioProgramItem[].class);
        // validate runs before storing; its result is ignored because both items carry an audio.
        items[0].validate();
        items[1].validate();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (int i = 0; i < items.length; i++) {
            // Saved dates 1000 and 1001, which makes Dos (EP2) the newer item.
            items[i].setSavedDate(1000L + i);
            realm.copyToRealmOrUpdate(items[i]);
        }
        realm.commitTransaction();
        realm.close();
        return home;
    }

    /** Taps the audios tab of home's news tabs, as a user does; returns that tab. */
    private static Fragment openAudiosTab(HomeActivity home) throws Exception {
        // Waits for the news fragment, its view and the tab fragment tagged "1" before tapping.
        waitFor(() -> home.getNewsFragment() != null && home.getNewsFragment().getView() != null
                && home.getNewsFragment().getChildFragmentManager().findFragmentByTag("1") != null);
        NewsFragment news = home.getNewsFragment();
        ((ViewGroup) ((ViewGroup) news.getView().findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
        // The fragment tagged "1" is the audios tab that the click selects.
        return news.getChildFragmentManager().findFragmentByTag("1");
    }

    /** The program's episodes, as the audios tab opens them. */
    private RecyclerView openEpisodes(FragmentActivity activity) throws Exception {
        Fragment fragment = new AudiosProgramFragment();
        Bundle args = new Bundle();
        args.putString("uid", "tx-101");
        args.putString("title", "La Mañana");
        // isEmbed is true, as when the audios tab opens the episodes inside itself.
        args.putBoolean("isEmbed", true);
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView episodes = fragment.getView().findViewById(R.id.audios_program_list);
        // Three children: the header and the two playable episodes.
        waitFor(() -> episodes.getChildCount() == 3);
        return episodes;
    }

    private RecyclerView openYourList(FragmentActivity home) throws Exception {
        Fragment yourList = new YourListFragment();
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, yourList).commitNow();
        RecyclerView list = yourList.getView().findViewById(R.id.your_list_list);
        // Waits until every adapter item has a laid-out child, so child indexes match adapter
        // positions.
        waitFor(() -> list.getChildCount() == list.getAdapter().getItemCount());
        return list;
    }

    private static void menuAction(View row, int itemId) {
        // Opening the menu through the row's actions button makes ShadowPopupMenu record it as the
        // latest.
        row.findViewById(R.id.audio_program_actions).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Fails if the item is hidden for this row.
        assertNotNull(popup.getMenu().findItem(itemId));
        // Calls the listener directly, as a tap on the item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        // As a tapped item does: a popup left open lays itself out again in the next test's set-up.
        popup.dismiss();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
