/*
 * Runs the app's main screen: a fragment container under a bottom navigation bar built from a
 * remotely fetched XML property-list menu, a toolbar that mirrors the shared PlayerManager's
 * state, and a profile icon whose role depends on the visible fragment. onResume fetches the menu
 * through Volley when canReload allows it. A good parse rebuilds menuItems and the static tab
 * positions, setupMenuItems turns the list into tabs and selects home, and a failure shows a local
 * one-entry menu and retries a minute later. Local and global broadcast receivers, holding the
 * activity through weak references, drive navigation and profile changes until onDestroy
 * unregisters them.
 */
package com.evnotro.cadena.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ralvonor.commons.support.ResponseErrorListener;
import com.ralvonor.commons.support.ResponseListener;
import com.ralvonor.commons.support.StringResponseListener;
import com.ralvonor.commons.support.VolleyFragment;
import com.ralvonor.commons.support.VolleySingleton;
import com.ralvonor.commons.utils.AnalyticsHelper;
import com.ralvonor.commons.utils.XMLPropertyListNoValidateConfiguration;
import com.ralvonor.mensajero.models.User;
import com.ralvonor.mensajero.support.DataBaseManager;
import com.ralvonor.mensajero.ui.EditProfileFragment;
import com.ralvonor.mensajero.ui.LoginMensajeroFragment;
import com.ralvonor.mensajero.ui.MensajeroFragmentFactory;
import com.ralvonor.mensajero.ui.MensajeroListFragment;
import com.ralvonor.playermanager.main.interfaces.PlayerStateListener;
import com.ralvonor.playermanager.main.support.PlayerManager;
import com.ralvonor.playermanager.main.support.PlayerState;
import com.ralvonor.versionchecker.main.VersionCheckerHelper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evnotro.cadena.R;
import com.evnotro.cadena.config.Constants;
import com.evnotro.cadena.listItem.EnvivoItem;
import com.evnotro.cadena.model.SideMenuItem;
import com.evnotro.cadena.support.ApplicationUtils;
import com.evnotro.cadena.support.TAGFragment;
import com.evnotro.cadena.support.WidgetNotification;
import com.onesignal.Continue;
import com.onesignal.OneSignal;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.tree.ConfigurationNode;

/**
 * Implements PlayerStateListener to mirror playback in the toolbar and the notification, and
 * View.OnClickListener for the two toolbar indicators, both of which stop playback.
 */
public class HomeActivity extends AppCompatActivity implements PlayerStateListener, View.OnClickListener {

    private static final String TAG = HomeActivity.class.getName();
    /**
     * Receives the single update asked for by requestNewLocationData and stores its latest fix
     * through updateCurrentUserLocation.
     */
    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            updateCurrentUserLocation(locationResult.getLastLocation());
        }

    };
    public static final String DATA = "data";
    /**
     * The container that every navigation replaces; checkExistFragment, navigateToFragment and
     * navigateToFragmentWithTag all target it, and updateBottomWebViewSize and showMenu change its
     * bottom margin.
     */
    private static final int ID_LAYOUT = R.id.content_frame;
    /**
     * Separate request codes let onRequestPermissionsResult tell the app's own location request,
     * whose answer it ignores, from one made for a web page, whose answer goes back to the stored
     * GeolocationPermissions callback.
     */
    private static final int GPS_PERMISSIONS_REQUEST_CODE = 1100;
    private static final int WEBVIEW_GPS_PERMISSIONS_REQUEST_CODE = 1200;
    public static final String MENSAJERO_CUSTOMER = "MENSAJERO_CUSTOMER";
    /**
     * Icon resource id given to every entry parsed from the remote menu; those entries carry an
     * icon URL that setupMenuItems loads instead.
     */
    public static final int ICON_ID = 0;
    /**
     * Minutes that resetNextReload adds to the current time to form nextReload.
     */
    public static final int FIFTEEN_MINUTES = 15;
    /**
     * These are indices into menuItems, written while the menu is parsed from its top-level
     * entries. A later matching entry overwrites an earlier one. They are reset whenever
     * menuItems is rebuilt, and MENSAJERO_POSITION and MORE_POSITION stay negative while the
     * menu has no such entry; home is selected in their place.
     */
    private static int HOME_POSITION;
    private static int MENSAJERO_POSITION = -1;
    private static int MORE_POSITION = -2;
    private RelativeLayout defaultToolbar;
    private RelativeLayout toolbarControl;
    private LinearLayout playerToolbar;
    private Fragment currentFragment;
    private HomeContentFragment homeContentFragment;
    private ArrayList<EnvivoItem> envivoItems;
    private DataBaseManager dataBaseManager;
    /**
     * Passed to YourListFragment under VIDEO_URL by getYourListMenu.
     */
    private String currentRadioUrl = "";
    private String currentAudioType = "";
    private String searchAudioId;
    private ImageView mainLogo;
    private ImageView toolbarPause;
    private ProgressBar toolbarBuffering;
    /**
     * Top-level menu entries in document order. The first five, cut off after the first more
     * entry, become tabs, and MoreListFragment receives the whole list.
     */
    private ArrayList<SideMenuItem> menuItems = new ArrayList<>();
    private MainLogoOnClickListener mainLogoOnClickListener;
    private MenuItemsListener menuItemsListener;
    /**
     * Both are created lazily by getMenuItems and dropped by stopMenuItems in onPause and by
     * destroyHandlers. retryMenuItems schedules a retry only while both exist, so a failure that
     * arrives after onPause schedules nothing.
     */
    private Handler menuItemsRetryHandler;
    private MenuRetryFailHandler menuItemsRetryFailTask;
    /**
     * Time after which canReload allows a new menu fetch. Null means the next check fetches;
     * onStop and the retry task set it to null.
     */
    private Date nextReload;
    /**
     * Public so other code can skip the next menu fetch; canReload reads it and clears it.
     */
    public boolean notReload = false;
    private MensajeroNotificationReceiver mensajeroNotificationReceiver;
    private IntentFilter mensajeroNotificationFilter;
    private VersionCheckerHelper versionCheckerHelper;
    private Intent mensajeroIntent;
    private BottomNavigationView bottomNavigationView;
    private String origin;
    /**
     * Stored by askWebViewGPSPermission or the setters, and read when the web-view request code
     * comes back to onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback callback;
    private AlertDialog gpsDialog;
    /**
     * Customer handed to the next mensajero fragment built in selectMenuItem. openMensajero sets
     * it, and selectMenuItem resets it to empty after one use.
     */
    private String currentMensajeroCustomer = "";
    private Location lastUserLocation;
    private ImageView mLogoProfile;
    private ChangeProfileReceiver changeProfileReceiver;
    private IntentFilter changeProfileFilter;
    private NavigationBroadcastReceiver navigationReceiver;
    private IntentFilter navigationFilter;
    /**
     * Entry read from the menu's second root child. While it is set, the profile icon shows its
     * icon and opens its link instead of the mensajero screens.
     */
    private SideMenuItem topMenuItem;
    private ImageView mBackSection;
    private IconsViewProfileClickListener iconsViewProfileClickListener;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Package-visible; holds the last autoplay query value seen by checkOpenInternalBrowser.
     */
    String autoplayRadioId = null;
    private PlayerManager playerManager;
    private WidgetNotification widgetNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The order matters. The home fragment is added first on a fresh start, and Realm is
        // configured before drawViewProfile can use dataBaseManager. The listeners exist before
        // initView attaches them, and both local receivers and their filters are built before
        // registerReceivers registers them.
        checkExistFragment(savedInstanceState);
        initDb();
        initLayout();
        createListeners();
        initUI();
        initUIPanelProfile();
        initMoreBack();
        initView();
        initTrackers();
        requestGPSPermissions();
        initMensajero();
        initializeNavigationBroadcastReceiver();
        registerReceivers();
        initPlayerManager();
        versionCheckerHelper = new VersionCheckerHelper(this);
        checkOpenInternalBrowser(getIntent());
        // Created after the permission request and first used by updateUserLocation from onResume,
        // which runs after onCreate.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        requestNotificationPermission();
    }

    private void requestNotificationPermission(){
        // Asks through OneSignal for the notification permission; the empty callback ignores the
        // outcome.
        OneSignal.getNotifications().requestPermission(true, Continue.with(r -> {

        }));
    }

    private void initPlayerManager() {
        // The player is a shared singleton. The activity registers itself here and removes itself
        // in onDestroy, so state changes reach stateChanged only while the activity lives.
        playerManager = PlayerManager.getInstance(getApplicationContext());
        playerManager.addPlayerStateListener(this);
        widgetNotification = new WidgetNotification(getApplicationContext());
    }

    private void removePlayerEventListeners(){
        if(playerManager !=null){
            playerManager.removePlayerStateListener(this);
        }
        // Destroys the notification and drops the reference; this runs once from onDestroy, just
        // after the player listener is removed.
        widgetNotification.destroyNotification();
        widgetNotification = null;
    }

    private void createListeners() {
        mainLogoOnClickListener = new MainLogoOnClickListener(this);
        menuItemsListener = new MenuItemsListener(this);
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setCallback(GeolocationPermissions.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void stateChanged(PlayerState state) {
        // Each state sets both the notification and the toolbar. Playing shows the pause control,
        // buffering shows the spinner, and any other state cancels the notification and hides
        // both. updateToolbarStatus applies the same visibility rules without touching the
        // notification.
        String currentSource = playerManager.getCurrentSource();
        switch (state){
            case playing:
                widgetNotification.showNotificationInPlaying(currentSource, playerManager.isPlayList());
                toolbarPause.setVisibility(View.VISIBLE);
                toolbarBuffering.setVisibility(View.INVISIBLE);
                break;
            case buffering:
                widgetNotification.showNotificationInBuffering(currentSource, playerManager.isPlayList());
                toolbarPause.setVisibility(View.INVISIBLE);
                toolbarBuffering.setVisibility(View.VISIBLE);
                break;
            default:
                widgetNotification.cancelNotification();
                toolbarBuffering.setVisibility(View.INVISIBLE);
                toolbarPause.setVisibility(View.INVISIBLE);
                break;
        }
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Both indicators stop playback, whichever of the two is visible.
        if (id == R.id.toolbar_buffering || id == R.id.toolbar_pause) {
            PlayerManager.getInstance(this).stop();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.e(TAG, "onRestoreInstanceState - Bundle: " + savedInstanceState);
        // After recreation, home is found by the tag given in checkExistFragment. The fragment at
        // index Constants.CURRENT_FRAGMENT in the manager's list becomes current, and it is taken
        // as home when the tag lookup failed and it is a HomeContentFragment.
        homeContentFragment = (HomeContentFragment) getSupportFragmentManager().findFragmentByTag("content_frame");
        currentFragment = getSupportFragmentManager().getFragments().get(Constants.CURRENT_FRAGMENT);
        if (homeContentFragment == null) {
            if (currentFragment instanceof HomeContentFragment) {
                homeContentFragment = (HomeContentFragment) currentFragment;
            }
        }
        // The toolbar views are new after recreation, so their visibility is set from the player's
        // current state.
        updateToolbarStatus();
    }

    private void updateToolbarStatus(){
        PlayerManager playerManager = PlayerManager.getInstance(this);
        switch (playerManager.getState()){
            case playing:
                toolbarPause.setVisibility(View.VISIBLE);
                toolbarBuffering.setVisibility(View.INVISIBLE);
                break;
            case buffering:
                toolbarPause.setVisibility(View.INVISIBLE);
                toolbarBuffering.setVisibility(View.VISIBLE);
                break;
            default:
                toolbarPause.setVisibility(View.INVISIBLE);
                toolbarBuffering.setVisibility(View.INVISIBLE);
                break;
        }
    }

    private void checkExistFragment(final Bundle savedInstanceState) {
        Log.d(TAG, "checkExistFragment - Bundle: " + savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // Runs only on a fresh start; with a saved state the fragment manager restores the
        // fragments and onRestoreInstanceState finds them. Any failure is logged and the activity
        // continues without the home fragment.
        if (savedInstanceState == null) {
            try {
                homeContentFragment = new HomeContentFragment();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(ID_LAYOUT, homeContentFragment, "content_frame")
                        .commit();
                currentFragment = homeContentFragment;
                // Runs the commit at once, so the fragment is attached before the rest of onCreate
                // continues.
                fm.executePendingTransactions();
            } catch (Exception e) {
                Log.e(TAG, "checkExistFragment: ", e);
            }
        }
    }

    private void initUI() {
        mainLogo = findViewById(R.id.cadena3_logo);
        defaultToolbar = findViewById(R.id.default_toolbar);
        playerToolbar = findViewById(R.id.player_toolbar);
        toolbarControl = findViewById(R.id.toolbar_control);
        toolbarPause = findViewById(R.id.toolbar_pause);
        toolbarBuffering = findViewById(R.id.toolbar_buffering);
        bottomNavigationView = findViewById(R.id.bottom_nav);
        // The bar starts hidden, with the content stretched over its space, until a menu is built.
        showUpAnimation();
    }

    private void initLayout(){
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Window features must be requested before setContentView adds content; the platform
        // rejects feature requests once content is set, so these steps come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        setContentView(R.layout.activity_home);
    }

    private void initMensajero() {
        mensajeroNotificationReceiver = new MensajeroNotificationReceiver(this);
        // Registered with the global registerReceiver, unlike the profile and navigation
        // receivers, which use LocalBroadcastManager; unregisterReceivers undoes both kinds.
        mensajeroNotificationFilter = new IntentFilter(MensajeroNotificationReceiver.MENSAJERO_NOTIFICATION_RECEIVER_EVENT);
        registerReceiver(mensajeroNotificationReceiver, mensajeroNotificationFilter);
        // The launch intent is kept until setupMenuItems has built the tabs. checkMensajeroIntent
        // then opens mensajero once and clears it.
        mensajeroIntent = getIntent();
    }

    private void requestGPSPermissions() {
        // Asks when either location permission is missing; with both granted nothing happens.
        int fineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        //Show dialog explaining why we need use GPS
        if (fineLocationPermission != PackageManager.PERMISSION_GRANTED ||
                coarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
            showPermissionsAlertDialog(GPS_PERMISSIONS_REQUEST_CODE);
        }
    }

    private void showPermissionsAlertDialog(final int requestCode) {
        // A dialog already on screen is not stacked with a second one.
        if ((gpsDialog != null) && gpsDialog.isShowing()) {
            return;
        }
        // The rationale dialog appears only when the platform says an explanation is due, as after
        // an earlier denial. Its cancel button has no listener and just closes it. Otherwise the
        // request goes straight to the system.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.location_permission_message)
                    .setTitle(R.string.app_name)
                    .setPositiveButton(R.string.location_permission_message_ok, (dialog, id) -> {
                        askGPSPermission(requestCode);
                    })
                    .setNegativeButton(R.string.location_permission_message_cancel, null);
            gpsDialog = builder.show();
        } else {
            askGPSPermission(requestCode);
        }
    }

    private void askGPSPermission(int requestCode) {
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Both permissions go in one request; the request code decides how
        // onRequestPermissionsResult handles the answer.
        requestPermissions(permissions, requestCode);
    }

    /**
     * A web page's geolocation prompt is held until the user answers, and the result is passed
     * back through callback in onRequestPermissionsResult.
     */
    public void askWebViewGPSPermission(String origin, GeolocationPermissions.Callback callback) {
        this.origin = origin;
        this.callback = callback;
        showPermissionsAlertDialog(WEBVIEW_GPS_PERMISSIONS_REQUEST_CODE);
    }

    private void updateUserLocation() {
        try {
            int fineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            int coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            // Either permission is enough. The last known fix is used when there is one; a null
            // fix asks for one fresh update instead. A failed task makes getResult throw, and that
            // exception is recorded to Crashlytics.
            if (fineLocationPermission == PackageManager.PERMISSION_GRANTED ||
                    coarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
                mFusedLocationClient.getLastLocation().addOnCompleteListener(task -> {
                    try {
                        Location location = task.getResult();
                        if (location == null) {
                            requestNewLocationData();
                        } else {
                            updateCurrentUserLocation(location);
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "updateUserLocation: ", e);
        }
    }

    private void requestNewLocationData() {
        // High accuracy with a single update: the callback gets one result and the request then
        // ends. Interval values are in milliseconds. Callbacks run on the calling thread's looper,
        // which is the main one when this is called from the getLastLocation listener.
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(5);
        mLocationRequest.setFastestInterval(0);
        mLocationRequest.setNumUpdates(1);
        // The client is fetched again here, replacing the one created in onCreate.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback,
                Looper.myLooper());

    }

    private void updateCurrentUserLocation(Location location) {
        Log.d(TAG, "updateCurrentUserLocation: ");
        lastUserLocation = location;
    }

    public Location getLastUserLocation() {
        return lastUserLocation;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only web-page requests are answered here. The app's own request needs no follow-up,
        // because updateUserLocation checks the permissions again on the next onResume.
        if (requestCode == WEBVIEW_GPS_PERMISSIONS_REQUEST_CODE) {
            if (callback == null || origin == null) {
                return;
            }
            if (grantResults.length == 0) {
                //if grantResults 0 the permission can not be granted
                callback.invoke(origin, false, true);
                return;
            }
            // Only the first result, fine location, decides. The third argument asks the WebView
            // to remember the answer for that origin.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, true);
            } else {
                callback.invoke(origin, false, true);
            }
        }
    }


    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Retry timers go first, so no menu rebuild runs during teardown. Receivers and click
        // listeners are removed before the views are nulled, and the player listener goes last.
        destroyHandlers();
        destroyFragments();
        unregisterReceivers();
        destroyListeners();
        destroyFragments();
        destroyObjects();
        setNullObjects();
        removePlayerEventListeners();
        super.onDestroy();
    }

    private void unregisterReceivers() {
        Log.d(TAG, "unregisterReceivers: ");
        try {
            // Each unregister has its own try, so a failure on one still lets the others be
            // removed.
            unregisterReceiver(mensajeroNotificationReceiver);
            mensajeroNotificationReceiver = null;
            mensajeroNotificationFilter = null;
        } catch (Exception e) {
            Log.e(TAG, "unregisterReceivers: ", e);
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(changeProfileReceiver);
            changeProfileReceiver = null;
            changeProfileFilter = null;
        } catch (Exception e) {
            Log.e(TAG, "unregisterReceivers: ", e);
        }

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(navigationReceiver);
            navigationReceiver = null;
            navigationFilter = null;
        } catch (Exception e) {
            Log.e(TAG, "unregisterReceivers: ", e);
        }
    }

    private void destroyObjects() {
        // Empties the list and the toolbar's children before setNullObjects drops the references.
        if(envivoItems!=null){
            envivoItems.clear();
        }
        if(defaultToolbar!=null) {
            defaultToolbar.removeAllViews();
        }
    }

    private void setNullObjects() {
        try {
            defaultToolbar = null;
            mainLogo = null;
            playerToolbar = null;
            envivoItems = null;
            dataBaseManager = null;
            toolbarControl = null;
            toolbarPause = null;
            toolbarBuffering = null;
            mBackSection = null;
        } catch (Exception e) {
            Log.e(TAG, "setNullObjects: ", e);
        }
    }

    private void destroyHandlers() {
        Log.d(TAG, "destroyHandlers");
        // Removes the pending retry, if any, before both references are dropped.
        if (menuItemsRetryHandler != null) {
            menuItemsRetryHandler.removeCallbacks(menuItemsRetryFailTask);
        }
        menuItemsRetryFailTask = null;
        menuItemsRetryHandler = null;
    }

    private void destroyListeners() {
        Log.d(TAG, "destroyListeners");
        if (mLogoProfile != null) {
            mLogoProfile.setOnClickListener(null);
        }
        if(mainLogo!=null) {
            mainLogo.setOnClickListener(null);
        }
        if(toolbarPause!=null) {
            toolbarPause.setOnClickListener(null);
        }
        if(toolbarBuffering!=null) {
            toolbarBuffering.setOnClickListener(null);
        }
        if (mBackSection != null) {
            mBackSection.setOnClickListener(null);
        }
        mainLogoOnClickListener = null;
        menuItemsListener = null;
        // Cancels only requests tagged VOLLEY_REQUEST, such as the menu fetch; onStop cancels
        // every request through cancellAllRequest.
        VolleySingleton.getInstance(getApplicationContext()).cancellAllRequestByTag("VOLLEY_REQUEST");
    }

    private void destroyFragments() {
        Log.d(TAG, "destroyFragments");
        try {
            homeContentFragment = null;
            currentFragment = null;
        } catch (Exception e) {
            Log.e(TAG, "destroyFragments: ", e);
        }
    }

    private void initDb() {
        // Realm must be initialised before the default configuration is set. The schema version
        // and file name come from string resources, and parseInt throws if the version string is
        // not a number.
        Realm.init(this);
        int schemaVersion = Integer.parseInt(getString(R.string.DB_AUDIOS_SCHEME_VERSION));
        String dbName = getString(R.string.DB_AUDIOS_NAME);
        RealmConfiguration config = new RealmConfiguration.Builder()
                .schemaVersion(schemaVersion)
                .name(dbName)
                .build();
        Realm.setDefaultConfiguration(config);
        // DataBaseManager is taken from its singleton only after the Realm configuration is in
        // place.
        dataBaseManager = DataBaseManager.getInstance(getApplicationContext());
    }

    private void initView() {
        mainLogo.setOnClickListener(mainLogoOnClickListener);
        toolbarPause.setOnClickListener(this);
        toolbarBuffering.setOnClickListener(this);
    }

    private void stopMenuItems() {
        Log.d(TAG, "stopMenuItems: ");
        // Called from onPause. Dropping the handler and the task also stops retryMenuItems from
        // scheduling retries until getMenuItems creates them again.
        if (menuItemsRetryHandler != null) {
            menuItemsRetryHandler.removeCallbacks(menuItemsRetryFailTask);
        }
        menuItemsRetryHandler = null;
        menuItemsRetryFailTask = null;
    }


    private void getMenuItems() {
        // The fetch runs only when canReload allows it. The retry handler and task are made here
        // so that a failure can schedule a retry. Success and failure both reach menuItemsListener
        // through the wrapper listeners, and the tag lets destroyListeners cancel this request.
        if (!canReload()) {
            return;
        }
        if (menuItemsRetryHandler == null) {
            menuItemsRetryHandler = new Handler();
        }
        if (menuItemsRetryFailTask == null) {
            menuItemsRetryFailTask = new MenuRetryFailHandler(this);
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://static.cdn.example/app/menu_2023.xml",
                new ResponseListener(menuItemsListener), new ResponseErrorListener(menuItemsListener));
        stringRequest.setTag("VOLLEY_REQUEST");
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    private boolean canReload() {
        // A set notReload skips one fetch (the return from radio info) and is then cleared.
        if (notReload) {
            notReload = false;
            return false;
        }
        // With no reload time yet, the first call fetches and sets the next time fifteen minutes
        // ahead.
        if (nextReload == null) {
            resetNextReload();
            return true;
        }
        Date currentTime = Calendar.getInstance().getTime();
        Calendar currentTimeCal = Calendar.getInstance();
        currentTimeCal.setTime(currentTime);
        // toMinutes truncates toward zero, so the result turns negative only once nextReload is a
        // full minute or more in the past. Example: a reset at 10:00 gives 10:15. At 10:15:30 the
        // difference is -30000 ms, which is 0 minutes, so there is no fetch; at 10:16 it is -1 and
        // a fetch runs.
        long diffInMillisec = nextReload.getTime() - currentTimeCal.getTime().getTime();
        long diffInMin = TimeUnit.MILLISECONDS.toMinutes(diffInMillisec);
        return diffInMin < 0;
    }

    private void resetNextReload() {
        // Sets nextReload to now plus FIFTEEN_MINUTES. It runs on the first check and after each
        // successful parse, but not after a failed fetch.
        Date currentTime = Calendar.getInstance().getTime();
        Calendar currentTimeCal = Calendar.getInstance();
        currentTimeCal.setTime(currentTime);
        currentTimeCal.add(Calendar.MINUTE, FIFTEEN_MINUTES);
        nextReload = currentTimeCal.getTime();
    }

    private Fragment getYourListMenu() {
        YourListFragment mListFragment = new YourListFragment();
        Bundle bundle = new Bundle();
        // The list screen receives the current radio URL under VIDEO_URL.
        bundle.putString("VIDEO_URL", currentRadioUrl);
        mListFragment.setArguments(bundle);
        return mListFragment;
    }

    /**
     * Takes the same steps as navigateToFragment but gives the fragment a tag, so
     * findFragmentByTag can find it later, as onActivityResult does for mensajero.
     */
    private void navigateToFragmentWithTag(Fragment fragment, boolean addToBackStack, String tag) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The toolbar is made fully visible on every navigation.
            toolbarControl.setVisibility(View.VISIBLE);
            toolbarControl.setAlpha(1f);
            // Every back-stack entry added here is named TAG.
            if (addToBackStack) {
                ft.addToBackStack(TAG);
            } else {
                // popBackStack only queues a pop, so getBackStackEntryCount stays the same through
                // the loop and one pop is queued per entry. executePendingTransactions below runs
                // those pops and then the replace, leaving the new fragment with an empty back
                // stack.
                for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                    fm.popBackStack();
                }
            }
            ft.replace(ID_LAYOUT, fragment, tag)
                    .commit();
            fm.executePendingTransactions();
        } catch (Exception e) {
            Log.e(TAG, "navigateToFragmentWithTag: ", e);
        }
    }

    private void navigateToFragment(Fragment fragment, boolean addToBackStack) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            toolbarControl.setVisibility(View.VISIBLE);
            toolbarControl.setAlpha(1f);
            if (addToBackStack) {
                ft.addToBackStack(TAG);
            } else {
                for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                    fm.popBackStack();
                }
            }
            ft.replace(ID_LAYOUT, fragment)
                    .commit();
            fm.executePendingTransactions();
        } catch (Exception e) {
            Log.e(TAG, "navigateToFragment: ", e);
        }
    }

    @Override
    public void onBackPressed() {
        // In a web tab, the page history is walked back first. At the start of its history the
        // back control is hidden. A tab opened from the bar, the menu view, sends the app to the
        // background; one opened from the more list returns to that list, or to home when the menu
        // has no more entry.
        if(currentFragment!=null && currentFragment instanceof WebTab){
            if(((WebTab) currentFragment).canGoBack()){
                ((WebTab) currentFragment).goBack();
            }else{
                showMoreBack(false);
                if(((WebTab) currentFragment).isMenuView()){
                    moveTaskToBack(true);
                }else{
                    selectMenuItem(menuItems.get(orHome(MORE_POSITION)));
                }
            }
        }else {
            // Home content is asked whenever the field is set, even if another fragment is
            // current, and the app goes to the background if it declines. Back never reaches
            // super.onBackPressed, so it never pops the back stack or finishes the activity here.
            if (homeContentFragment != null) {
                if (!homeContentFragment.onBackPressed()) {
                    moveTaskToBack(true);
                }
            }
            if (currentFragment != null && currentFragment instanceof YourListFragment) {
                moveTaskToBack(true);
            }
        }
        Log.d(TAG, "onBackPressed - currentFragment: " + currentFragment);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        // The version check runs on every resume and is cancelled in onPause.
        versionCheckerHelper.onCheckVersion();
        super.onResume();
        PlayerManager playerManager = PlayerManager.getInstance(this);
        // While the player is in picture-in-picture, the toolbars, the menu fetch and the location
        // update are all left alone.
        if(playerManager.isInPIP()){
            return;
        }
        defaultToolbar.setVisibility(View.VISIBLE);
        defaultToolbar.animate().alpha(1.0f).setListener(null);
        playerToolbar.setVisibility(View.GONE);
        // Subject to canReload, so resumes soon after a successful parse skip the network.
        getMenuItems();
        updateUserLocation();
    }

    private void registerReceivers() {
        // Both receivers and filters must already exist. They are built in initUIPanelProfile and
        // initializeNavigationBroadcastReceiver, which onCreate calls first.
        LocalBroadcastManager.getInstance(this).registerReceiver(changeProfileReceiver, changeProfileFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(navigationReceiver, navigationFilter);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        stopMenuItems();
        // onResume checks the version again.
        versionCheckerHelper.cancelUpdate();
        super.onPause();
        PlayerManager playerManager = PlayerManager.getInstance(this);
        if(playerManager.isInPIP()){
            return;
        }
        stopMenuItems();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop: ");
        // Cancels every queued Volley request, not only the tagged menu fetch.
        VolleySingleton.getInstance(getApplicationContext()).cancellAllRequest();
        super.onStop();
        // A menu of at most one entry is the local fallback or nothing, so clearing nextReload
        // makes the next onResume fetch again at once.
        if (menuItems.size() <= 1) {
            nextReload = null;
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The orientation stays free after every configuration change, matching initLayout.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.side_menu, menu);
        return true;
    }

    public NewsFragment getNewsFragment() {
        if (homeContentFragment != null) {
            return homeContentFragment.getNewsFragment();
        }
        return null;
    }

    public HomeContentFragment getHomeContentFragment() {
        return homeContentFragment;
    }

    public RelativeLayout getToolbarControl() {
        return toolbarControl;
    }

    public String getCurrentRadioUrl() {
        return currentRadioUrl;
    }

    public String getCurrentAudioType() {
        return currentAudioType;
    }

    public String getSearchAudioId() {
        return searchAudioId;
    }

    public void setSearchAudioId(String searchAudioId) {
        this.searchAudioId = searchAudioId;
    }


    private void initializeNavigationBroadcastReceiver(){
        navigationReceiver = new NavigationBroadcastReceiver(this);
        navigationFilter = new IntentFilter("navigation-event");
    }

    /**
     * True only when home is the current fragment and its news part has at least one tab. Callers
     * then steer the existing home instead of replacing it.
     */
    private boolean hasHomeContent(){
        boolean hasCurrentHome = currentFragment instanceof HomeContentFragment && homeContentFragment!=null;
        boolean hasNews = homeContentFragment!=null && homeContentFragment.getNewsFragment()!=null &&
                homeContentFragment.getNewsFragment().getTabsFragments()!=null &&
                homeContentFragment.getNewsFragment().getTabsFragments().size()>0;
        return hasCurrentHome && hasNews;
    }

    private void showPanel(){
        // Tells the home content to show its panel through a local broadcast rather than a direct
        // call.
        Intent panelEvent = new Intent("panel-event");
        panelEvent.putExtra("panel-show-hide", HomeContentFragment.PANEL_SHOW);
        LocalBroadcastManager.getInstance(this).sendBroadcast(panelEvent);
    }

    private void addMenuItems(final String response) {
        Log.d(TAG, "addMenuItems");
        // A null response is ignored without a retry. Only a failure to load the XML calls
        // retryMenuItems; after a good load the entry list is read, then the top entry.
        if (response != null) {
            try {
                XMLPropertyListNoValidateConfiguration configuration = new XMLPropertyListNoValidateConfiguration();
                configuration.load(new StringReader(response));
                addMenuItemToList(configuration);
                addTopMenuItem(configuration);
            } catch (ConfigurationException e) {
                Log.e(TAG, "addMenuItems: ", e);
                retryMenuItems();
            }
        }
    }


    /** The given position, or home's while the menu has no such entry. */
    private static int orHome(int position) {
        // Example: MORE_POSITION -2 with HOME_POSITION 0 gives 0, while a MORE_POSITION of 4 gives
        // 4.
        return position < 0 ? HOME_POSITION : position;
    }

    /** The positions of a menuItems about to be rebuilt. */
    private static void resetMenuPositions() {
        HOME_POSITION = 0;
        MENSAJERO_POSITION = -1;
        MORE_POSITION = -2;
    }

    private void createMainMenu() {
        // A list of exactly one entry is taken to be this fallback already, so it is not rebuilt.
        // Otherwise the list and the positions are cleared, and only a local home entry built from
        // string and drawable resources is added, if it validates.
        if (menuItems.size() == 1) {
            return;
        }
        menuItems.clear();
        resetMenuPositions();
        //ADD FIRST ITEM
        SideMenuItem addedItem = new SideMenuItem(getString(R.string.home_menu_name),R.drawable.ic_inicio,Constants.MENU_HOME,getString(R.string.home_menu_track));
        addedItem.setSubMenu(false);
        if (SideMenuItem.validateAppScreenMenuItem(addedItem)) {
            HOME_POSITION = menuItems.size();
            menuItems.add(addedItem);
        }
        setupMenuItems();
    }

    private void retryMenuItems() {
        // Schedules the retry task one minute ahead, replacing any pending one, and shows the
        // fallback menu in the meantime. After onPause has dropped the handler or the task nothing
        // happens; the next onResume fetches instead if nextReload allows it.
        if ((menuItemsRetryHandler != null) && (menuItemsRetryFailTask != null)) {
            menuItemsRetryHandler.removeCallbacks(menuItemsRetryFailTask);
            menuItemsRetryHandler.postDelayed(menuItemsRetryFailTask, 60000);
            createMainMenu();
        }
    }

    private void addMenuItemToList(XMLPropertyListNoValidateConfiguration configuration) {
        if (configuration.getRoot().hasChildren()) {
            // The root's first child holds the entries. The list and positions are reset before
            // parsing, the tabs are rebuilt, and the reload time moves fifteen minutes ahead. A
            // root without children leaves the current menu untouched.
            ConfigurationNode itemsNode = configuration.getRoot().getChild(0);
            if (itemsNode != null) {
                menuItems.clear();
                resetMenuPositions();
                addMenuItem(itemsNode, menuItems,false);
                setupMenuItems();
                resetNextReload();
            }
        }
    }

    private Object getChildValueByName(final ConfigurationNode father, final String name) {
        // Returns the value of the first child whose name matches, or null when none does.
        Collection<ConfigurationNode> children = father.getChildren();
        for (ConfigurationNode element : children) {
            if (name.equals(element.getName())) {
                return element.getValue();
            }
        }
        return null;
    }

    private void addTopMenuItem(XMLPropertyListNoValidateConfiguration configuration) {
        try {
            if (configuration.getRoot().hasChildren()) {
                // The root's second child describes the top entry. All four fields must be present
                // or nothing changes, and in that case an earlier topMenuItem is kept.
                ConfigurationNode itemsNode = configuration.getRoot().getChild(1);
                if(itemsNode!=null) {
                    String title = (String) getChildValueByName(itemsNode, "title");
                    String icon = (String) getChildValueByName(itemsNode, "icon");
                    String link = (String) getChildValueByName(itemsNode, "link");
                    String trackId = (String) getChildValueByName(itemsNode, "trackId");
                    if(title==null || icon==null || link==null || trackId==null){
                        return;
                    }
                    // The entry uses the web-view type so it carries a link; drawViewProfile then
                    // shows its icon.
                    SideMenuItem addedItem = new SideMenuItem(title, ICON_ID, Constants.MENU_WEBVIEW, trackId);
                    addedItem.setIconUrl(icon);
                    addedItem.setLink(link);
                    addedItem.setSubMenu(false);
                    addedItem.setDescription("");
                    topMenuItem = addedItem;
                    drawViewProfile(false);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "addTopMenuItem: ", e);
        }
    }

    private void addMenuItem(ConfigurationNode itemsNode, ArrayList<SideMenuItem> itemList, boolean isSubmenu){
        // Each element of the node's value is treated as a nested configuration describing one
        // entry, and entries are added in document order.
        for (XMLPropertyListNoValidateConfiguration item : (Collection<XMLPropertyListNoValidateConfiguration>) itemsNode.getValue()) {
            addMenuItem(item, itemList, isSubmenu);
        }
    }

    private void addMenuItem(XMLPropertyListNoValidateConfiguration item, ArrayList<SideMenuItem> itemList, boolean isSubmenu) {
        // A missing or empty component skips the entry, and a component not listed below is
        // ignored silently.
        String component = item.getString("component");
        if (component == null || component.isEmpty()) {
            return;
        }
        switch (component) {
            case "home": {
                addHomeMenuItem(item, itemList, isSubmenu);
                break;
            }
            case "envivo": {
                addEnvivoMenuItem(item, itemList, isSubmenu);
                break;
            }
            case "more": {
                addMoreMenuItem(item, itemList, isSubmenu);
                break;
            }
            case "mensajero": {
                addMensajeroItem(item, itemList, isSubmenu);
                break;
            }
            case "participa": {
                addParticipaMenuItem(item, itemList, isSubmenu);
                break;
            }
            case "despertador": {
                addDespertadorMenuItem(item, itemList, isSubmenu);
                break;
            }
            case "submenu": {
                addSubmenuItem(item, itemList, isSubmenu);
                break;
            }
            case "app": {
                addAppItem(item, itemList, isSubmenu);
                break;
            }
            case "webview": {
                addWebViewItem(item, itemList, isSubmenu);
                break;
            }
        }
    }

    /**
     * Builds an entry that opens another app. The package name, URL scheme and data come from the
     * item, and validateAppItem decides whether it is kept.
     */
    private void addAppItem(XMLPropertyListNoValidateConfiguration item, ArrayList<SideMenuItem> itemList, boolean isSubmenu) {
        SideMenuItem addedItem = new SideMenuItem(item.getString("title"), ICON_ID, Constants.MENU_DYNAMIC_APP, item.getString("trackId"));
        addedItem.setIconUrl(item.getString("icon"));
        addedItem.setAppPackage(item.getString("android_app_package"));
        addedItem.setUrlScheme(item.getString("url_scheme_android"));
        addedItem.setData(item.getString(DATA));
        addedItem.setDescription(item.getString("description"));
        addedItem.setSubMenu(isSubmenu);
        if (SideMenuItem.validateAppItem(addedItem)) {
            itemList.add(addedItem);
        }
    }

    private void addWebViewItem(XMLPropertyListNoValidateConfiguration item, ArrayList<SideMenuItem> itemList, boolean isSubmenu) {

        // The link is what selectMenuItem passes to WebTab under DATA.
        SideMenuItem addedItem = new SideMenuItem(item.getString("title"), ICON_ID, Constants.MENU_WEBVIEW, item.getString("trackId"));
        addedItem.setIconUrl(item.getString("icon"));
        addedItem.setLink(item.getString("link"));
        addedItem.setSubMenu(isSubmenu);
        addedItem.setDescription(item.getString("description"));
        if (SideMenuItem.validateWebviewItem(addedItem)) {
            itemList.add(addedItem);
        }
    }

    private void addMensajeroItem(XMLPropertyListNoValidateConfiguration item, ArrayList<SideMenuItem> itemList, boolean isSubmenu) {
        // The customer value goes into the entry. A top-level entry also records
        // MENSAJERO_POSITION, so a later top-level mensajero entry moves it.
        SideMenuItem addedItem = new SideMenuItem(item.getString("title"), ICON_ID, Constants.MENU_MENSAJERO, item.getString("customer"), item.getString("trackId"));
        addedItem.setIconUrl(item.getString("icon"));
        addedItem.setSubMenu(isSubmenu);
        if (SideMenuItem.validateMensajeroItem(addedItem)) {
            if (!isSubmenu) MENSAJERO_POSITION = itemList.size();
            itemList.add(addedItem);
        }
    }

    private void addHomeMenuItem(XMLPropertyListNoValidateConfiguration item, ArrayList<SideMenuItem> itemList, boolean isSubmenu) {
        SideMenuItem addedItem = new SideMenuItem(item.getString("title"), ICON_ID, Constants.MENU_HOME, item.getString("trackId"));
        addedItem.setIconUrl(item.getString("icon"));
        addedItem.setSubMenu(isSubmenu);
        if (SideMenuItem.validateAppScreenMenuItem(addedItem)) {
            // The position is the index in menuItems. Entries inside a submenu are in the
            // submenu's own list, so they set no position.
            if (!isSubmenu) HOME_POSITION = itemList.size();
            itemList.add(addedItem);
        }
    }


    private void addEnvivoMenuItem(XMLPropertyListNoValidateConfiguration item, ArrayList<SideMenuItem> itemList, boolean isSubmenu) {
        // Validated like home but records no position.
        SideMenuItem addedItem = new SideMenuItem(item.getString("title"), ICON_ID, Constants.MENU_ENVIVO, item.getString("trackId"));
        addedItem.setIconUrl(item.getString("icon"));
        addedItem.setSubMenu(isSubmenu);
        if (SideMenuItem.validateAppScreenMenuItem(addedItem)) {
            itemList.add(addedItem);
        }
    }

    private void addMoreMenuItem(XMLPropertyListNoValidateConfiguration item, ArrayList<SideMenuItem> itemList, boolean isSubmenu) {
        SideMenuItem addedItem = new SideMenuItem(item.getString("title"), ICON_ID, Constants.MENU_MORE, item.getString("trackId"));
        addedItem.setIconUrl(item.getString("icon"));
        addedItem.setSubMenu(isSubmenu);
        // Only a top-level more entry sets MORE_POSITION, which back navigation from the more list
        // and from web tabs uses.
        if (SideMenuItem.validateMoreMenuItem(addedItem)) {
            if (!isSubmenu) MORE_POSITION = itemList.size();
            itemList.add(addedItem);
        }
    }

    private void addParticipaMenuItem(XMLPropertyListNoValidateConfiguration item, ArrayList<SideMenuItem> itemList, boolean isSubmenu) {
        SideMenuItem addedItem = new SideMenuItem(item.getString("title"), ICON_ID, Constants.MENU_JOIN, item.getString("trackId"));
        addedItem.setIconUrl(item.getString("icon"));
        addedItem.setSubMenu(isSubmenu);
        addedItem.setDescription(item.getString("description"));
        if (SideMenuItem.validateAppScreenMenuItem(addedItem)) {
            itemList.add(addedItem);
        }
    }

    private void addDespertadorMenuItem(XMLPropertyListNoValidateConfiguration item, ArrayList<SideMenuItem> itemList, boolean isSubmenu) {
        SideMenuItem addedItem = new SideMenuItem(item.getString("title"), ICON_ID, Constants.MENU_DESPERTADOR, item.getString("trackId"));
        addedItem.setIconUrl(item.getString("icon"));
        addedItem.setSubMenu(isSubmenu);
        if (SideMenuItem.validateAppScreenMenuItem(addedItem)) {
            itemList.add(addedItem);
        }
    }

    private void addSubmenuItem(XMLPropertyListNoValidateConfiguration item, ArrayList<SideMenuItem> itemList, boolean isSubmenu) {
        // The nested list is built first, and a submenu without valid children is dropped before
        // validation. Children are parsed with isSubmenu set, so none of them sets a position.
        ArrayList<SideMenuItem> subMenuItems = getSubMenuItemToList(item);
        if (subMenuItems.isEmpty()) {
            return;
        }
        SideMenuItem addedItem = new SideMenuItem(item.getString("title"),
                item.getString("icon"), Constants.MENU_EXPANDABLE, item.getString("trackId"), subMenuItems);
        addedItem.setSubMenu(isSubmenu);
        if (SideMenuItem.validateSubMenuItem(addedItem)) {
            itemList.add(addedItem);
        }
    }

    private ArrayList<SideMenuItem> getSubMenuItemToList(XMLPropertyListNoValidateConfiguration configuration) {
        ArrayList<SideMenuItem> itemList = new ArrayList<>();
        if (configuration.getRoot().hasChildren()) {
            // The nested entries are read from the root child at index 4 of the submenu item.
            ConfigurationNode itemsNode = configuration.getRoot().getChild(4);
            if (itemsNode != null) {
                addMenuItem(itemsNode, itemList, true);
            }
        }
        return itemList;
    }

    private void checkMensajeroIntent() {
        // Consumes the launch intent once, so later setupMenuItems calls find it null.
        if (mensajeroIntent != null) {
            needToOpenMensajero(mensajeroIntent);
            mensajeroIntent = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //Check if mensajero fragment exist
        Fragment mensajeroFragment = getSupportFragmentManager().findFragmentByTag(TAGFragment.MENSAJERO_FRAGMENT.toString());
        // Forwarded by hand to the fragment tagged by navigateToFragmentWithTag.
        if(mensajeroFragment!=null){
            mensajeroFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void initTrackers() {
        // Obtain the shared Tracker instance.
        GoogleAnalytics mGoogleAnalytics = GoogleAnalytics.getInstance(this);
        //dispatch hits every 30 minutes
        mGoogleAnalytics.setLocalDispatchPeriod(Constants.ANALYTICS_NUMBER);
        Tracker mTracker = mGoogleAnalytics.newTracker("UA-XXXXXXXX-X");
        // The tracker is set up with exception reporting, advertising-id collection and automatic
        // screen tracking turned on.
        mTracker.enableExceptionReporting(true);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableAutoActivityTracking(true);
        //start event app
        AnalyticsHelper.track(this,getString(R.string.EVENT_ACTION_START_APP),getString(R.string.EVENT_LABEL_START_APP));
    }


    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent: " + intent);
        super.onNewIntent(intent);
        // An intent delivered to the running activity is handled like the launch one. An
        // internal-browser URL opens, and a mensajero action navigates to mensajero at once
        // instead of waiting for the menu.
        checkOpenInternalBrowser(intent);
        needToOpenMensajero(intent);
    }

    private void checkOpenInternalBrowser(Intent intent){
        // Called for the launch intent and for each new one; an intent without the extra does
        // nothing.
        String url = intent.getStringExtra("OPEN_INTERNAL_BROWSER_URL");
        if(url!=null){
            // The page opens before the URL is parsed for autoplay, so a parse failure does not
            // stop it.
            openInternalWeb(url);
            try{
                Uri uri = Uri.parse(url);
                // An "autoplay" query parameter in the link is kept in autoplayRadioId.
                String autoplayId = uri.getQueryParameter("autoplay");
                if(autoplayId!=null){
                    autoplayRadioId = autoplayId;
                }
            }catch (Exception e){
                Log.e(TAG, "checkOpenInternalBrowser: ", e);
            }

        }
    }

    private void openInternalWeb(String link){
        try {
            //open internal web view, as web tabs do (the browser connection is let go once warmed up)
            ApplicationUtils.openInternalUrl(this, link);
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            try {
                //open external link
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                // A failure to open internally is recorded, and the link is handed to any app that
                // views it, in a new task or brought to the front. A failure there is recorded
                // too.
                webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(webIntent);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    private void needToOpenMensajero(Intent intent) {
        // Only intents with the ACTION_MENSAJERO_NOTIFICATION_RECEIVED action open mensajero. This
        // is a different constant from the MENSAJERO_NOTIFICATION_RECEIVER_EVENT filter action.
        if (intent.getAction() != null &&
                MensajeroNotificationReceiver.ACTION_MENSAJERO_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            String customer = intent.getStringExtra("customer");
            // The customer extra may be absent; it is passed to the factory as read.
            navigateToMensajero(customer);
        }
    }


    private void navigateToMensajero(String customer) {
        Log.d(TAG, "navigateToMensajero: " + customer);
        MensajeroFragmentFactory factory = MensajeroFragmentFactory.getInstance();
        //get fragment
        VolleyFragment mensajeroFragment = factory.getMensajeroFragment(getApplicationContext(), customer, null, R.id.content_frame, true);
        navigateToFragment(mensajeroFragment, true);
        currentFragment = mensajeroFragment;
    }

    private void initUIPanelProfile() {
        //Init Views
        changeProfileReceiver = new ChangeProfileReceiver(this);
        changeProfileFilter = new IntentFilter(ChangeProfileReceiver.PROFILE_EVENT);
        // The profile receiver and filter built here are registered later by registerReceivers.
        // The first drawViewProfile runs before any menu, so topMenuItem is still null.
        mLogoProfile = findViewById(R.id.logo_profile);
        iconsViewProfileClickListener = new IconsViewProfileClickListener(this);
        mLogoProfile.setOnClickListener(iconsViewProfileClickListener);
        drawViewProfile(false);
    }

    private void initMoreBack(){
        mBackSection = findViewById(R.id.back_more);
        // The back control returns to the more list; showMoreBack decides when it is visible.
        mBackSection.setOnClickListener(new MoreBackClickListener(this));
    }

    public void showMoreBack(boolean visible){
        // With a top entry, the profile icon is hidden whatever visible is; drawViewProfile shows
        // it again.
        mBackSection.setVisibility(visible?View.VISIBLE:View.GONE);
        if(topMenuItem!=null){
            mLogoProfile.setVisibility(View.GONE);
        }
    }

    /**
     * Pushed onto the back stack, with currentFragment updated so drawViewProfile and the icon
     * listener see the edit screen.
     */
    private void navigateToEditProfile() {
        EditProfileFragment editProfileFragment = new EditProfileFragment();
        navigateToFragment(editProfileFragment, true);
        currentFragment = editProfileFragment;
    }

    private void drawViewProfile(boolean isBack) {
        // A top entry takes precedence except on the more list. Otherwise the icon shows only on
        // the three mensajero screens and only while logged in, and isBack then picks a back arrow
        // over the avatar.
        if (topMenuItem!=null && !(currentFragment instanceof MoreListFragment)) {
            mLogoProfile.setVisibility(View.VISIBLE);
            setImageUserProfile(Uri.parse(topMenuItem.getIconUrl()));
        } else if (currentFragment instanceof LoginMensajeroFragment || currentFragment instanceof MensajeroListFragment
                || currentFragment instanceof EditProfileFragment) {
            if (dataBaseManager.isLoguedIn()) {
                mLogoProfile.setVisibility(View.VISIBLE);
                updateUserDataProfileInMenu(dataBaseManager,isBack);
            } else {
                mLogoProfile.setVisibility(View.GONE);
            }
        } else {
            mLogoProfile.setVisibility(View.GONE);
        }
    }

    private void updateUserDataProfileInMenu(DataBaseManager dataBaseManager, boolean isBack) {
        // On the mensajero list or login screen, the stored user image shows, or the avatar
        // placeholder when the path is null or the sentinel "image-default". In every other case,
        // edit profile included, a back arrow shows.
        if (isBack) {
            Drawable back = ContextCompat.getDrawable(this, R.drawable.ic_back);
            mLogoProfile.setImageDrawable(back);
        }else if (currentFragment instanceof MensajeroListFragment || currentFragment instanceof LoginMensajeroFragment) {
            User user = dataBaseManager.getUser();
            String imageProfile = user.getPathImageProfile();
            if (imageProfile == null || "image-default".equals(imageProfile)) {
                Drawable placeHolderDrawable = ContextCompat.getDrawable(this, R.drawable.avatar_icon);
                mLogoProfile.setImageDrawable(placeHolderDrawable);
            } else {
                Uri uri = Uri.parse(user.getPathImageProfile());
                setImageUserProfile(uri);
            }
        } else {
            Drawable back = ContextCompat.getDrawable(this, R.drawable.ic_back);
            mLogoProfile.setImageDrawable(back);
        }
    }

    private void setImageUserProfile(final Uri uri) {
        if(mLogoProfile==null){
            return;
        }
        Glide.with(HomeActivity.this)
                .asBitmap()
                .load(uri)
                .apply(new RequestOptions().centerCrop().placeholder(R.drawable.avatar_icon))
                .into(new BitmapImageViewTarget(mLogoProfile) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                        // Round only for the user's avatar; the top entry's icon keeps its own
                        // shape.
                        drawable.setCircular(topMenuItem == null);
                        // The view field may be null by the time the image arrives.
                        if (mLogoProfile == null) {
                            return;
                        }
                        mLogoProfile.setImageDrawable(drawable);
                    }
                });
    }

    private void setupMenuItems() {
        // Tab ids equal positions in menuItems, so the selection listener maps an id straight back
        // to its entry. At most five tabs are shown, and the loop stops after the first more
        // entry. Example: seven entries with more at index 3 give tabs 0 to 3; seven without more
        // give tabs 0 to 4.
        bottomNavigationView.getMenu().clear();
        int listSize = menuItems.size();
        if (listSize > 5) {
            listSize = 5;
        } else {
            listSize = menuItems.size();
        }
        for (int pos = 0; pos < listSize; pos++) {
            String title = menuItems.get(pos).getName();
            bottomNavigationView.getMenu().add(Menu.NONE, pos, Menu.NONE, title);
            MenuItem bottomMenuItem = bottomNavigationView.getMenu().getItem(pos);
            // An icon URL containing http is loaded asynchronously and set on the tab when ready;
            // otherwise the entry's drawable id is used.
            if (!menuItems.get(pos).getIconUrl().isEmpty() && menuItems.get(pos).getIconUrl().contains("http")) {
                Glide.with(this)
                        .asBitmap()
                        .load(menuItems.get(pos).getIconUrl())
                        .apply(new RequestOptions().centerCrop())
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                final BitmapDrawable drawable = new BitmapDrawable(getResources(), resource);
                                bottomMenuItem.setIcon(drawable);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }
                        });
            } else {
                bottomMenuItem.setIcon(ContextCompat.getDrawable(this, menuItems.get(pos).getIconId()));
            }
            // the "more" entry closes the bottom bar
            if (menuItems.get(pos).getMenuType() == Constants.MENU_MORE) {
                break;
            }
        }
        showDownAnimation();
        // Links flagged open_external=1 open outside the app and return false, so the tab stays
        // unselected. Links flagged open_internal=1 open in the internal browser, and half a
        // second later home is selected again in both the bar and the content. Any other tab
        // selects its entry.
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            Log.d(TAG, "onNavigationItemSelected: " + item.getItemId());
            SideMenuItem menuItem = menuItems.get(item.getItemId());
            if(menuItem.getLink()!=null && menuItem.getLink().contains("open_external=1")){
                ApplicationUtils.openExternalUrl(this,menuItem.getLink());
                return false;
            }else if(menuItem.getLink()!=null && menuItem.getLink().contains("open_internal=1")){
                ApplicationUtils.openInternalUrl(this,menuItem.getLink());
                new Handler().postDelayed(() -> {
                    bottomNavigationView.setSelectedItemId(HOME_POSITION);
                    selectMenuItem(menuItems.get(HOME_POSITION));
                },500);
                return false;
            }
            selectMenuItem(menuItems.get(item.getItemId()));
            return true;
        });
        // Every rebuild ends on home, whichever tab was showing before.
        selectMenuItem(menuItems.get(HOME_POSITION));
        // A chat notification that opened the app then opens its chat over home.
        checkMensajeroIntent();

    }

    public void showUpAnimation() {
        // Hides the bar and gives the content a negative bottom margin equal to the bar's height,
        // so the content also covers the bar's space.
        bottomNavigationView.setVisibility(View.INVISIBLE);
        updateBottomWebViewSize(-bottomNavigationView.getLayoutParams().height);
    }

    private void updateBottomWebViewSize(int height) {
        RelativeLayout frameLayout = findViewById(R.id.content_frame);
        // The content_frame must be a RelativeLayout inside a LinearLayout, or this cast fails.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
        params.setMargins(0, 0, 0, height);
        frameLayout.setLayoutParams(params);
        frameLayout.requestLayout();
    }

    public void showDownAnimation() {
        // An empty menu keeps the bar hidden; otherwise the bar shows and the margin returns to 0.
        if (menuItems.isEmpty()) {
            showUpAnimation();
        } else {
            bottomNavigationView.setVisibility(View.VISIBLE);
            updateBottomWebViewSize(0);
        }
    }


    public void navigateToMoreItem(final SideMenuItem item) {
        // Opens an entry from the more list. A web tab is then marked as not the menu view, which
        // onBackPressed reads to return to the more list, and the back control is shown after
        // selectMenuItem has hidden it.
        selectMenuItem(item);
        if(currentFragment instanceof WebTab){
            ((WebTab) currentFragment).setFullScreenWebView(true);
            ((WebTab) currentFragment).setMenuView(false);
        }
        showMoreBack(true);
    }

    private void selectMenuItem(SideMenuItem item) {
        boolean mensajero = false;
        // Hides the back control first; navigateToMoreItem shows it again afterwards when needed.
        showMoreBack(false);
        Fragment mFragment = null;
        switch (item.getMenuType()) {
            case Constants.MENU_HOME: {
                // With home already current and populated, it only returns to its home view.
                // Otherwise the kept HomeContentFragment, or a new one, replaces the container.
                // showMenu(true) sets a negative margin, but showDownAnimation runs after it, so
                // with a non-empty menu the margin ends at 0 and the bar is visible.
                if (hasHomeContent()) {
                    getHomeContentFragment().goToHome();
                } else {
                    mFragment = homeContentFragment;
                    if(mFragment==null) {
                        homeContentFragment = new HomeContentFragment();
                        mFragment = homeContentFragment;
                    }
                }
                showPanel();
                showMenu(true);
                showDownAnimation();
                break;
            }
            case Constants.MENU_JOIN: {
                mFragment = new JoinFragment();
                break;
            }
            case Constants.MENU_WEBVIEW: {
                mFragment = new WebTab();
                ((WebTab) mFragment).setCurrentVisible(true);
                Bundle bundle = new Bundle();
                bundle.putString(DATA, item.getLink());
                mFragment.setArguments(bundle);
                ((WebTab) mFragment).setFullScreenWebView(true);
                break;
            }
            // Uses the customer set by openMensajero once and then clears it, so a later tap opens
            // mensajero without one. The fragment is tagged so onActivityResult can find it.
            case Constants.MENU_MENSAJERO: {
                mensajero = true;
                mFragment = MensajeroFragmentFactory.getInstance()
                        .getMensajeroFragment(getApplicationContext(), currentMensajeroCustomer, item.getName(), R.id.content_frame, true);
                currentMensajeroCustomer = "";
                break;
            }
            case Constants.MENU_MORE: {
                // The list receives the full menuItems, including entries past the bar's five
                // tabs.
                mFragment = new MoreListFragment(menuItems);
                break;
            }
            case Constants.MENU_ENVIVO: {
                mFragment = new EnvivoFragment();
                break;
            }
        }
        // Types without a case above, such as MENU_DYNAMIC_APP, MENU_EXPANDABLE and
        // MENU_DESPERTADOR, build no fragment; only the analytics event and the profile icon
        // update run. A new fragment replaces the container with the back stack cleared.
        if (mFragment != null) {
            if (mensajero) {
                navigateToFragmentWithTag(mFragment, false, TAGFragment.MENSAJERO_FRAGMENT.toString());
            } else {
                navigateToFragment(mFragment, false);
            }
            currentFragment = mFragment;
        }
        // Tracked only when the entry has a non-empty event name, as an action and a label built
        // from string resources plus that name.
        if(item.getAnalyticsEvent() != null && !item.getAnalyticsEvent().isEmpty()) {
            AnalyticsHelper.track(this,
                    getString(R.string.EVENT_ACTION_MENU) + "." + item.getAnalyticsEvent(),
                    getString(R.string.EVENT_LABEL_MENU) + " " + item.getAnalyticsEvent());
        }
        drawViewProfile(false);
    }

    /**
     * true pulls the content down over the bar's space with a negative margin; false makes it end
     * above the bar.
     */
    public void showMenu(boolean semiclose) {
        RelativeLayout frameLayout = findViewById(R.id.content_frame);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
        if (semiclose) {
            params.setMargins(0, 0, 0, -bottomNavigationView.getLayoutParams().height);
        } else {
            params.setMargins(0, 0, 0, 0);
        }
        frameLayout.setLayoutParams(params);
        frameLayout.requestLayout();
    }

    /**
     * Setting the customer first matters: selecting the tab fires the selection listener, which
     * reads currentMensajeroCustomer through selectMenuItem.
     */
    public void openMensajero(String customer) {
        currentMensajeroCustomer = customer;
        showDownAnimation();
        bottomNavigationView.setSelectedItemId(MENSAJERO_POSITION);
    }

    /**
     * Handles local navigation-event broadcasts; the int extra event picks the action and is 0
     * when missing. Home and your-list push a new fragment onto the back stack, while the audio
     * and video events act only when hasHomeContent holds, and steer that home.
     */
    private static class NavigationBroadcastReceiver extends BroadcastReceiver {

        private WeakReference<HomeActivity> homeActivity;

        NavigationBroadcastReceiver(HomeActivity homeActivity){
            this.homeActivity = new WeakReference<>(homeActivity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int event = intent.getIntExtra("event",0);
            Fragment navigateFragment = null;
            switch (event){
                case Constants.NAVIGATE_HOME:
                    navigateFragment = new HomeContentFragment();
                    break;
                case Constants.NAVIGATE_AUDIO_PROGRAM_EVT:
                    //get fragmemnet filter by Audio
                    if(homeActivity.get().hasHomeContent()){
                        // The audio-program event reads searchKey from its bundle and stores it in
                        // searchAudioId before switching to audios.
                        Bundle bundle = intent.getBundleExtra("bundle");
                        String searchKey = bundle.getString("searchKey");
                        homeActivity.get().setSearchAudioId(searchKey);
                        homeActivity.get().getHomeContentFragment().goToAudios();
                    }
                    break;
                case Constants.NAVIGATE_AUDIO_MAIN_EVT:
                    Log.i(TAG, "AUDIOSS");

                    if(homeActivity.get().hasHomeContent()){
                        homeActivity.get().getHomeContentFragment().goToAudios();
                    }
                    break;
                case Constants.NAVIGATE_VIDEO_EVT:
                    if(homeActivity.get().hasHomeContent()){
                        //get fragmemnet filter by Video
                        Bundle bundle = intent.getBundleExtra("bundle");
                        // The video bundle is optional; without it, goToVideos receives null.
                        String url = null;
                        if(bundle!=null){
                            url = bundle.getString("url");
                        }
                        homeActivity.get().getHomeContentFragment().goToVideos(url);
                    }
                    break;
                case Constants.NAVIGATE_YOUR_LIST_EVT:
                    navigateFragment = homeActivity.get().getYourListMenu();
                    break;


            }
            // The pushed fragment becomes currentFragment, while homeContentFragment keeps
            // pointing at the earlier home fragment.
            if(navigateFragment!=null){
                homeActivity.get().navigateToFragment(navigateFragment, true);
                homeActivity.get().currentFragment = navigateFragment;
            }
        }
    }


    /**
     * Runs one minute after a failure. It clears nextReload so canReload allows the fetch, keeps
     * the fallback menu up and fetches again. A new failure schedules it once more, so retries
     * repeat every minute until a fetch succeeds or onPause stops them.
     */
    private static class MenuRetryFailHandler implements Runnable {

        private WeakReference<HomeActivity> homeActivity;

        MenuRetryFailHandler(HomeActivity homeActivity) {
            this.homeActivity = new WeakReference<>(homeActivity);
        }

        @Override
        public void run() {
            homeActivity.get().nextReload = null;
            homeActivity.get().createMainMenu();
            homeActivity.get().getMenuItems();
        }
    }

    private static class MainLogoOnClickListener implements View.OnClickListener {

        private WeakReference<HomeActivity> homeActivity;

        MainLogoOnClickListener(HomeActivity homeActivity) {
            this.homeActivity = new WeakReference<>(homeActivity);
        }

        @Override
        public void onClick(View v) {
            // Selecting the home tab fires the bar's listener, which opens home.
            homeActivity.get().bottomNavigationView.setSelectedItemId(HOME_POSITION);
        }
    }

    /**
     * Registered globally for MENSAJERO_NOTIFICATION_RECEIVER_EVENT, and receiving only logs.
     * ACTION_MENSAJERO_NOTIFICATION_RECEIVED is read instead by needToOpenMensajero on intents
     * delivered to the activity.
     */
    private static class MensajeroNotificationReceiver extends BroadcastReceiver {

        public static final String MENSAJERO_NOTIFICATION_RECEIVER_EVENT = "mensajero.notification.receiver.event";
        public static final String ACTION_MENSAJERO_NOTIFICATION_RECEIVED = "com.evnotro.cadena.action.mensajero.notification.received";
        private WeakReference<HomeActivity> homeActivity;

        public MensajeroNotificationReceiver(HomeActivity homeActivity) {
            this.homeActivity = new WeakReference<>(homeActivity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "MensajeroNotificationReceiver");
        }
    }

    private static class MoreBackClickListener implements View.OnClickListener {

        private WeakReference<HomeActivity> homeActivity;

        MoreBackClickListener(HomeActivity homeActivity) {
            this.homeActivity = new WeakReference<>(homeActivity);
        }

        @Override
        public void onClick(View v) {
            // Returns to the more list, or to home when the menu has no top-level more entry.
            if(v.getId()== R.id.back_more) {
                homeActivity.get().showMoreBack(false);
                homeActivity.get().selectMenuItem(homeActivity.get().menuItems.get(orHome(MORE_POSITION)));
            }
        }
    }

    private static class IconsViewProfileClickListener implements View.OnClickListener {

        private WeakReference<HomeActivity> homeActivity;

        IconsViewProfileClickListener(HomeActivity homeActivity) {
            this.homeActivity = new WeakReference<>(homeActivity);
        }

        @Override
        public void onClick(View view) {
            int btnId = view.getId();
            // With a top entry, the icon always opens its link. Otherwise, on the mensajero
            // screens it toggles: in a chat, on login or on edit profile it returns to the
            // mensajero tab's content, and on the list outside a chat it opens edit profile with a
            // back arrow. From any other screen it opens edit profile.
            SideMenuItem htmlProfile = homeActivity.get().topMenuItem;
            if(htmlProfile!=null){
                homeActivity.get().openInternalWeb(htmlProfile.getLink());
            }else {
                if (btnId == R.id.logo_profile) {
                    if (homeActivity.get().currentFragment instanceof EditProfileFragment ||
                            homeActivity.get().currentFragment instanceof MensajeroListFragment ||
                            homeActivity.get().currentFragment instanceof LoginMensajeroFragment) {
                        if(homeActivity.get().currentFragment instanceof MensajeroListFragment){
                            if(((MensajeroListFragment) homeActivity.get().currentFragment).isInChat()){
                                homeActivity.get().selectMenuItem(homeActivity.get().menuItems.get(orHome(MENSAJERO_POSITION)));
                                homeActivity.get().drawViewProfile(false);
                            }else {
                                homeActivity.get().navigateToEditProfile();
                                homeActivity.get().drawViewProfile(true);
                            }
                        }else{
                            homeActivity.get().selectMenuItem(homeActivity.get().menuItems.get(orHome(MENSAJERO_POSITION)));
                            homeActivity.get().drawViewProfile(false);
                        }
                    } else {
                        homeActivity.get().navigateToEditProfile();
                        homeActivity.get().drawViewProfile(true);
                    }
                }
            }
        }
    }

    private static class ChangeProfileReceiver extends BroadcastReceiver {

        static final String PROFILE_EVENT = "Broadcast_Event";
        static final String BROADCAST_PROPERTY_NAME = "Broadcast_Property";
        static final String CHANGE_DATA_EVENT = "Change_Data";
        static final String LOGOUT_EVENT = "Logout";
        static final String LOGIN_EVENT = "Show_Mensajero";
        private WeakReference<HomeActivity> homeActivity;

        ChangeProfileReceiver(HomeActivity homeActivity) {
            this.homeActivity = new WeakReference<>(homeActivity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "ChangeProfileReceiver");
            // The property extra picks the reaction and is dereferenced directly, so each
            // broadcast must carry it. A data change redraws the icon, logout reopens the
            // mensajero tab content or home when there is none, and login redraws with isBack set.
            String event = intent.getStringExtra(BROADCAST_PROPERTY_NAME);
            if (event.equals(CHANGE_DATA_EVENT)) {
                homeActivity.get().drawViewProfile(false);
            } else if (event.equals(LOGOUT_EVENT)) {
                homeActivity.get().selectMenuItem(homeActivity.get().menuItems.get(orHome(MENSAJERO_POSITION)));
            }else if (event.equals(LOGIN_EVENT)) {
                homeActivity.get().drawViewProfile(true);
            }
        }
    }

    /**
     * Passes the Volley callbacks back to the activity: a response is parsed by addMenuItems, and
     * any error goes to retryMenuItems.
     */
    private static class MenuItemsListener implements StringResponseListener{

        private final WeakReference<HomeActivity> homeActivity;

        MenuItemsListener(HomeActivity homeActivity) {
            this.homeActivity = new WeakReference<>(homeActivity);
        }

        @Override
        public void onSuccess(String response) {
            Log.d(TAG, "getMenuItems - onResponse");
            homeActivity.get().addMenuItems(response);
        }

        @Override
        public void onFailure(VolleyError error) {
            Log.e(TAG, "getMenuItems onErrorResponse: ", error);
            homeActivity.get().retryMenuItems();
        }
    }


}
