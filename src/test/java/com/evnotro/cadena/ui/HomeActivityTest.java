/*
 * Drives the app's home screen under Robolectric through the splash hand-off, the bottom bar, the
 * More list, menu reloads, web-tab link routing, the media notification, the location request and
 * chat pushes. setUp stands in for the device's providers and services, then clears the stored
 * user and resets the player. tearDown destroys any started activity and resets the player again,
 * so state does not carry over between tests. Answers from other threads arrive on the main
 * looper, so tests step its clock with idle and waitFor until a view or state shows the expected
 * result. startHome, bar and current give each test the activity, its bottom navigation and the
 * fragment in the content frame.
 */
package com.evnotro.cadena.ui;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Messenger;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsService;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.evnotro.cadena.R;
import com.evnotro.cadena.SplashActivity;
import com.evnotro.cadena.mensajero.NotificationReceiver;
import com.evnotro.cadena.services.NotificationService;
import com.evnotro.cadena.support.WidgetNotification;
import com.facebook.internal.FacebookInitProvider;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.onesignal.notifications.activities.NotificationOpenedActivity;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.sessions.SessionLifecycleService;
import com.google.gson.Gson;
import com.ralvonor.mensajero.models.LoginToken;
import com.ralvonor.mensajero.models.User;
import com.ralvonor.mensajero.support.DataBaseManager;
import com.ralvonor.mensajero.ui.ChatFragment;
import com.ralvonor.mensajero.ui.LoginMensajeroFragment;
import com.ralvonor.playermanager.main.pip.activities.PlayerActivity;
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

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** Splash, menu bar, More list, menu reloads, links, media notification, location, chat push;
 * chat notifications tapped while home is in the background. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Base of the live stream addresses: tests append a file name such as uno.mp3 and compare the
     * result with player.getCurrentSource().
     */
    private static final String LIVE = "https://static.cdn.radio-station.example/live/";
    /**
     * Value for the stub.fail property: while it is set, menu fetches fail, which shows as the bar
     * holding only the home item.
     */
    private static final String MENU = "static.cdn.example/app/menu_2023.xml";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by startHome and torn down in tearDown; it stays null in tests that never start home.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private PlayerManager player;
    /**
     * Set only by notificationWhenPlaying, so only the two notification tests use it.
     */
    private NotificationService service;

    @Before
    public void setUp() throws Exception {
        startAsTheDevice(app);
        DataBaseManager.getInstance(app).deleteUserData();
        new PlayerManagerTest().setUp(); // a fresh PlayerManager and a fake MP3 decoder, so live radios play
        // Fetched after PlayerManagerTest.setUp, so this is the fresh instance that setUp made.
        player = PlayerManager.getInstance(app);
    }

    /**
     * The device's part before the first activity: the providers it creates (Firebase's, for Crashlytics;
     * Facebook's, for the chat login view) and Firebase's session service (unbound, its client throws on a
     * background thread and Crashlytics' handler exits the JVM), here a messenger; and no Chrome.
     */
    public static void startAsTheDevice(Application app) {
        // Binding this intent (action set to this process id, package set to the app) is answered
        // with the main-looper messenger's binder rather than a running service.
        Intent sessions = new Intent(app, SessionLifecycleService.class)
                .setAction(String.valueOf(Process.myPid())).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(sessions, sessions.getComponent(),
                new Messenger(new Handler(getMainLooper())).getBinder());
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
    }

    @After
    public void tearDown() throws Exception {
        // Cleared first so that a test failing midway cannot leave menu fetches failing for the
        // next one.
        System.clearProperty("stub.fail");
        if (controller != null) {
            // Its receivers are on the process-wide LocalBroadcastManager; later tests must not reach them.
            controller.pause().stop().destroy();
        }
        // Resets the player singleton so that playback from one test is not seen by the next.
        PlayerManagerTest.resetPlayerManager();
    }

    /**
     * The splash must start nothing 100 ms before its delay ends and must start home once the
     * delay is over. Home then shows five bar items, Inicio first and Más last, with the home
     * content in the frame.
     */
    @Test
    public void splashOpensHomeWhoseBarHoldsTheMenuUpToMore() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.DELAY_MILLIS - 100));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        startHome(next);
        assertEquals(5, bar().getMenu().size());
        assertEquals("Inicio", bar().getMenu().getItem(0).getTitle());
        assertEquals("Más", bar().getMenu().getItem(4).getTitle());
        assertTrue(current() instanceof HomeContentFragment);
    }

    /**
     * A push tapped after the splash must start an activity carrying the push's url in
     * OPEN_INTERNAL_BROWSER_URL. A later splash must still start HomeActivity.
     */
    @Test
    public void pushTappedAfterTheSplashOpensItsUrlAndTheNextSplashStillOpensHome() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.DELAY_MILLIS));
        // Cleared so the loop below sees only activities started by the push tap, not the splash's
        // home intent.
        shadowOf(app).clearNextStartedActivities();
        String url = "https://www.radio-station.example/?autoplay=radio-dos";
        // The payload nests a JSON string under custom, whose u key holds the url the started
        // activity must carry.
        Robolectric.buildActivity(NotificationOpenedActivity.class, new Intent(app, NotificationOpenedActivity.class)
                .putExtra("onesignalData", "{\"alert\":\"Hola\",\"custom\":\"{\\\"i\\\":\\\"n-1\\\",\\\"u\\\":\\\"" + url + "\\\"}\"}")
                .putExtra("androidNotificationId", 1)).create();
        Intent[] opened = new Intent[1];
        // Drains every started activity on each round: the tap may start several, and only the one
        // with the url extra counts.
        waitFor(() -> {
            for (Intent s; (s = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (s.hasExtra(SplashActivity.OPEN_INTERNAL_BROWSER_URL)) opened[0] = s;
            }
            return opened[0] != null;
        });
        assertEquals(url, opened[0].getStringExtra(SplashActivity.OPEN_INTERNAL_BROWSER_URL));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.DELAY_MILLIS));
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Item ids 1 to 4 select the tabs after home. With nobody signed in, id 2 shows the chat login
     * with its name field.
     */
    @Test
    public void barItemsAndTheMoreListOpenTheirScreens() {
        startHome(null);
        bar().setSelectedItemId(1);
        assertTrue(current() instanceof EnvivoFragment);
        bar().setSelectedItemId(2);
        assertTrue(current() instanceof LoginMensajeroFragment);
        assertTrue(current().getView().findViewById(R.id.login_name) instanceof EditText);
        bar().setSelectedItemId(3);
        assertTrue(current() instanceof WebTab);
        bar().setSelectedItemId(4);
        View more = current().getView();
        RecyclerView list = more.findViewById(R.id.more_recyclerview);
        // The More list fills from the menu once an answer reaches the main looper, so the test
        // waits for its three rows.
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("Más", text(more, R.id.more_title));
        assertEquals("Participá", text(list.getChildAt(0), R.id.menu_name));
        assertEquals(View.GONE, submenu(list).getVisibility());
        // The third row's submenu is hidden until it is tapped; once expanded it holds two
        // entries, the second being the second radio.
        list.getChildAt(2).performClick();
        waitFor(() -> submenu(list).getVisibility() == View.VISIBLE && submenu(list).getChildCount() == 2);
        assertEquals("Radio Dos", text(submenu(list).getChildAt(1), R.id.submenu_name));
        // The first row, found by adapter position, opens JoinFragment.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(current() instanceof JoinFragment);
    }

    /**
     * With the menu fetch failing, home still starts with only the home item taken from resources.
     * Once fetches work again, the retry a minute later fills the bar to five items.
     */
    @Test
    public void failedMenuFetchLeavesHomeAloneAndRetriesAMinuteLater() {
        System.setProperty("stub.fail", MENU);
        startHome(null);
        assertEquals(1, bar().getMenu().size());
        assertEquals(app.getString(R.string.home_menu_name), bar().getMenu().getItem(0).getTitle());
        System.clearProperty("stub.fail");
        // Sixty seconds of looper time reaches the scheduled retry.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> bar().getMenu().size() == 5);
    }

    /**
     * Opening radio info marks the next return as one that skips its reload, even when that reload
     * is overdue. The resume after it fetches, and because fetches now fail, the bar drops to the
     * home item.
     */
    @Test
    public void backFromRadioInfoSkipsOneReloadThenADueResumeFetches() throws Exception {
        startHome(null);
        // A fetch now fails: it shows as the bar falling back to the home item.
        System.setProperty("stub.fail", MENU);
        // The bar keeps five items while fetches fail, so this early resume did not fetch.
        controller.pause().resume();
        idle(50);
        assertEquals(5, bar().getMenu().size());

        RecyclerView radios = home.findViewById(R.id.radio_panel_recycler_view);
        waitFor(() -> radios.getChildCount() > 0);
        // Tapping a radio's info button is what marks the coming return to be skipped.
        radios.getChildAt(0).findViewById(R.id.radio_info).performClick();
        Field nextReload = HomeActivity.class.getDeclaredField("nextReload");
        nextReload.setAccessible(true);
        // Moves the private reload deadline two minutes into the past so that every coming resume
        // counts as due.
        nextReload.set(home, new Date(System.currentTimeMillis() - 2 * 60_000));
        // A full stop and restart, as when coming back from the info screen. Five items remain, so
        // the reload was skipped, and notReload is cleared for next time.
        controller.pause().stop().restart().resume();
        idle(50);
        assertEquals(5, bar().getMenu().size());
        assertFalse(home.notReload);
        // This due resume fetches; the failing fetch shows as the bar shrinking to one item.
        controller.pause().resume();
        waitFor(() -> bar().getMenu().size() == 1);
    }

    @Test
    public void webTabLoadsItsLinkAndRoutesExternalMp4AndSiteLinks() {
        startHome(null);
        bar().setSelectedItemId(3);
        ViewGroup layout = current().getView().findViewById(R.id.webViewLayout);
        // The WebView is the layout's last child.
        WebView web = (WebView) layout.getChildAt(layout.getChildCount() - 1);
        waitFor(() -> "https://www.radio-station.example/programacion/".equals(shadowOf(web).getLastLoadedUrl()));
        WebViewClient client = shadowOf(web).getWebViewClient();
        String external = "https://www.radio-station.example/?open_external=1";
        // For each routed link the client must return true and then start the matching activity or
        // load the page itself.
        assertTrue(client.shouldOverrideUrlLoading(web, external));
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(external, browser.getDataString());
        // An internal link opens in a browser tab and lets go of the browser's service connection.
        String internal = "https://www.radio-station.example/?open_internal=1";
        // Counted first, so the assert afterwards shows the internal-link path leaves no extra
        // bound connection.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        assertTrue(client.shouldOverrideUrlLoading(web, internal));
        assertEquals(internal, shadowOf(home).getNextStartedActivity().getDataString());
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
        // A WhatsApp link shares its text decoded.
        assertTrue(client.shouldOverrideUrlLoading(web, "whatsapp://send?text=Hola%20mundo%3A%20hoy"));
        // The shared text is a fixed first line, then the message with its percent escapes
        // decoded.
        assertEquals("Cadena 3 - Argentina\nHola mundo: hoy",
                shadowOf(home).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // An mp4 link goes to PlayerActivity, with the link in the VIDEO_URL extra.
        String video = "https://static.cdn.radio-station.example/video/clip.mp4";
        assertTrue(client.shouldOverrideUrlLoading(web, video));
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(video, player.getStringExtra("VIDEO_URL"));

        // A site link is loaded once, by the tab itself, marked as opened from the app.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.ralvonor.com/nota/"));
        // The client returns true, yet the WebView loads the link itself with origen=app added as
        // a query.
        assertEquals("https://www.ralvonor.com/nota/?origen=app", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Playing a single item makes home start NotificationService with the play action. Its
     * notification hides the next button, and the stop button sends the stop action, which stops
     * the player and the service.
     */
    @Test
    public void playingShowsTheMediaNotificationWhoseStopButtonStops() {
        startHome(null);
        player.play(new PlayerItem("Radio Uno", "play", "label", "stop", "label", LIVE + "uno.mp3"));
        View bar = notificationWhenPlaying();
        assertEquals(View.GONE, bar.findViewById(R.id.status_bar_next).getVisibility());
        Intent stop = tap(bar, R.id.status_bar_stop);
        assertEquals(WidgetNotification.NOTIFICATION_STOP_ACTION, stop.getAction());
        // startId 2 follows the 1 used when notificationWhenPlaying started the service.
        service.onStartCommand(stop, 0, 2);
        assertEquals(PlayerState.stopped, player.getState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * A two-item playlist shows the previous button; tapping next moves the current source from
     * uno.mp3 to dos.mp3.
     */
    @Test
    public void playlistNotificationHasPrevAndNextAndNextMovesOn() {
        startHome(null);
        player.playList(Arrays.asList(LIVE + "uno.mp3", LIVE + "dos.mp3"));
        View bar = notificationWhenPlaying();
        assertEquals(View.VISIBLE, bar.findViewById(R.id.status_bar_prev).getVisibility());
        assertEquals(LIVE + "uno.mp3", player.getCurrentSource());
        service.onStartCommand(tap(bar, R.id.status_bar_next), 0, 2);
        assertEquals(LIVE + "dos.mp3", player.getCurrentSource());
    }

    /**
     * An internal-browser url in the start intent is opened with ACTION_VIEW. Its autoplay query
     * then plays the radio whose stream is dos.mp3.
     */
    @Test
    public void pushLinkOpensItsUrlAndPlaysItsAutoplayRadio() {
        String url = "https://www.radio-station.example/?autoplay=radio-dos";
        startHome(new Intent(app, HomeActivity.class).putExtra(SplashActivity.OPEN_INTERNAL_BROWSER_URL, url));
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
        waitFor(() -> (LIVE + "dos.mp3").equals(player.getCurrentSource()));
    }

    /**
     * Home requests fine and coarse location together. After the grant and a resume, it must still
     * be resumed and not finishing.
     */
    @Test
    public void homeAsksForLocationAndCarriesOnWithoutPlayServices() {
        startHome(null);
        assertEquals(Arrays.asList(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
                Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        controller.pause().resume();
        // About a second of looper time for any location work triggered by the resume.
        idle(100);
        assertEquals(Lifecycle.State.RESUMED, home.getLifecycle().getCurrentState());
        assertFalse(home.isFinishing());
    }

    /**
     * With a user signed in, a chat notification intent naming a customer must end on that
     * customer's chat. The chat opens only after the menu loads, hence the wait.
     */
    @Test
    public void chatNotificationOpensItsChatOnceTheMenuHasLoaded() {
        signIn();
        startHome(new Intent(NotificationReceiver.ACTION_MENSAJERO_NOTIFICATION_RECEIVED)
                .setClass(app, HomeActivity.class).putExtra("customer", "deportes"));
        waitFor(() -> current() instanceof ChatFragment);
        assertEquals("deportes", ((ChatFragment) current()).getCustomer());
    }

    /**
     * Two chat pushes broadcast while home is stopped must post two notifications. Tapping each
     * one and delivering it to home as a new intent must open its own customer's chat, so the
     * opened set equals both customers.
     */
    @Test
    public void chatNotificationsTappedWhileHomeIsInTheBackgroundOpenEachItsOwnChat() throws Exception {
        signIn();
        startHome(null);
        controller.pause().stop();
        for (String customer : Arrays.asList("deportes", "radio-uno")) {
            // The message carries its own id per customer, a text type, status S and a timestamp
            // taken from the current time.
            String payload = "{\"id\":\"push-" + customer + "\",\"customer\":\"" + customer + "\",\"type\":\"TEXT\","
                    + "\"text\":\"Hola\",\"status\":\"S\",\"unixTimestamp\":" + System.currentTimeMillis() + "}";
            // Sent as a cloud-messaging receive broadcast to the app's package, with type
            // MENSAJERO marking it as a chat message.
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                    .putExtra("type", "MENSAJERO").putExtra("payload", payload));
        }
        // One looper step lets the receivers post their notifications.
        idle(1);
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(2, shown.size());
        Set<String> opened = new HashSet<>();
        for (Notification notification : shown) {
            // Cleared so that getNextStartedActivity below returns the intent of this
            // notification.
            shadowOf(app).clearNextStartedActivities();
            notification.contentIntent.send();
            // restart followed by newIntent brings home to the front carrying the tapped intent,
            // as the device would.
            controller.restart().newIntent(shadowOf(app).getNextStartedActivity()).resume();
            waitFor(() -> current() instanceof ChatFragment);
            opened.add(((ChatFragment) current()).getCustomer());
            controller.pause().stop();
        }
        assertEquals(new HashSet<>(Arrays.asList("deportes", "radio-uno")), opened);
    }

    /**
     * Stores a user whose id and login token share a value, so home opens chats instead of the
     * login screen.
     */
    private void signIn() {
        User user = new User();
        user.setId("tok-1");
        user.setLoginToken(new Gson().fromJson("{\"token\":\"tok-1\"}", LoginToken.class));
        DataBaseManager.getInstance(app).updateUserData(user);
    }

    /** Waits for the menu fetch to end: the bar shows once built. */
    private void startHome(Intent intent) {
        // setup runs create, start and resume; a null intent starts home with no extras.
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        home = controller.get();
        waitFor(() -> bar().getVisibility() == View.VISIBLE);
    }

    /** Runs the service with the play command HomeActivity sends it; returns its notification's view. */
    private View notificationWhenPlaying() {
        // Drains started services until one has the play action, since other commands may come
        // before it.
        Intent[] play = new Intent[1];
        waitFor(() -> {
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                if (WidgetNotification.NOTIFICATION_PLAY_ACTION.equals(s.getAction())) play[0] = s;
            }
            return play[0] != null;
        });
        // Created with the captured play intent and started with startId 1.
        service = Robolectric.buildService(NotificationService.class, play[0]).create().startCommand(0, 1).get();
        // The media notification is posted in the foreground with NOTIFICATION_ID plus one as its
        // id.
        assertEquals(NotificationService.NOTIFICATION_ID + 1, shadowOf(service).getLastForegroundNotificationId());
        // Inflates the notification's remote views into a throwaway FrameLayout so that tests can
        // find and click its buttons.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(home, new FrameLayout(home));
    }

    /** Returns the command a notification button sends to the service. */
    private Intent tap(View notification, int id) {
        notification.findViewById(id).performClick();
        // The button's click starts the service, so the next started service is that button's
        // command.
        return shadowOf(app).getNextStartedService();
    }

    private static RecyclerView submenu(RecyclerView more) {
        // Position 2 is the More row that has a submenu; this lookup works only while that row is
        // laid out.
        return more.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.sub_menu_recycler);
    }

    private BottomNavigationView bar() {
        return home.findViewById(R.id.bottom_nav);
    }

    private Fragment current() {
        // The fragment currently shown in the content frame, which bar selections and intents
        // replace.
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Moves the main looper's clock 10 ms a step, letting answers from other threads come in. */
    static void idle(int steps) {
        // Each step also parks the thread for 10 ms of real time so other threads can post; for
        // example, idle(50) covers about half a second.
        for (int i = 0; i < steps; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            LockSupport.parkNanos(10_000_000);
        }
    }

    /** Moves the main looper's clock (Volley, ExoPlayer answer there) until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // At most 1000 steps, roughly 10 s of looper time; if the condition never holds, the final
        // assert fails the test.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) idle(1);
        assertTrue(condition.getAsBoolean());
    }
}
