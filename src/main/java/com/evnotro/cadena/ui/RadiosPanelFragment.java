/*
 * Shows two horizontal panels of live radio items, a main feed and a Rosario feed, each fetched as
 * an XML property list over Volley, parsed into EnvivoItem objects and handed to its own
 * RadioPanelAdapter. Each feed has its own Handler and three Runnables that hold the fragment
 * weakly and schedule refetches. A parsed non-empty list schedules a refresh in 300000 ms, a
 * failure retries in 5000 ms, and every fetch also posts a 2000 ms check. onResume starts both
 * fetches, onStop removes all pending callbacks, and onDestroyView removes them and unregisters
 * the main adapter's receivers. After each successful parse the panel may autoplay the radio whose
 * track id HomeActivity holds in autoplayRadioId.
 */
package com.evnotro.cadena.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralvonor.commons.support.ResponseErrorListener;
import com.ralvonor.commons.support.ResponseListener;
import com.ralvonor.commons.support.StringResponseListener;
import com.ralvonor.commons.support.VolleySingleton;
import com.ralvonor.commons.utils.XMLPropertyListNoValidateConfiguration;
import com.ralvonor.playermanager.main.support.PlayerItem;
import com.ralvonor.playermanager.main.support.PlayerManager;
import com.ralvonor.playermanager.main.support.PlayerState;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evnotro.cadena.R;
import com.evnotro.cadena.RadioInfoActivity;
import com.evnotro.cadena.adapter.RadioPanelAdapter;
import com.evnotro.cadena.adapter.ui.OpenRadioInfo;
import com.evnotro.cadena.listItem.EnvivoItem;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.configuration.tree.ConfigurationNode;

public class RadiosPanelFragment extends Fragment implements OpenRadioInfo {

    private static final String TAG = RadiosPanelFragment.class.getName();
    private LinearLayout radioPanelLayout;
    private RecyclerView radioPanelRecyclerView;
    /**
     * Replaced by a new list on each non-empty parse rather than mutated, so the adapter receives
     * a fresh list through setEnvivoItems.
     */
    private List<EnvivoItem> envivoItems = new ArrayList<>();
    private RadioPanelAdapter radioPanelAdapter;
    private UpdatePanelRadioTask updatePanelRadioTask;
    /**
     * A no-argument Handler binds to the looper of the thread that creates it, so the posted tasks
     * run on that thread; initRadioTasks replaces this instance on every onCreateView.
     */
    private Handler updatePanelRadioHandler = new Handler();

    private String radiosURL = "https://static.cdn.ralvonor.com/app/radio2016_2018.asp?version=1";
    private UpdatePanelRadioFailedTask updatePanelRadioFailedTask;
    /**
     * The three task instances are kept in fields so that removeCallbacks, which matches by
     * identity, can later remove exactly these Runnables from the handler.
     */
    private FirstTimeUpdatePanelRadioFailedTask firstTimeUpdatePanelRadioFailedTask;

    private RecyclerView radioRosarioPanelRecyclerView;
    private RadioPanelAdapter radioRosarioPanelAdapter;
    /**
     * Unlike the main list, this list is also cleared in place on failure or on an empty parse,
     * which hides its recycler view through updateRadioPanelHeight.
     */
    private List<EnvivoItem> envivoRosarioItems = new ArrayList<>();
    private UpdatePanelRadioTask updatePanelRadioRosarioTask;
    private Handler updatePanelRadioRosarioHandler = new Handler();
    private UpdatePanelRadioFailedTask updatePanelRadioRosarioFailedTask;
    private FirstTimeUpdatePanelRadioFailedTask firstTimeUpdatePanelRadioRosarioFailedTask;

    private String radiosRosarioURL = "https://static.cdn.ralvonor.com/app/radio2016_2018.asp?cadena=rosario&version=1";

    private Boolean isRosario = false;

    /**
     * Registered as a field initializer because a fragment must register for activity results
     * before it is started; openRadioInfo launches through it.
     */
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Only a RESULT_OK result carrying a non-empty MENSAJERO_CUSTOMER extra opens the
                // messenger, and only when the host is a HomeActivity; any other result is
                // ignored.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // There are no request codes
                    Intent data = result.getData();
                    if (data != null) {
                        String customerMessage = data.getStringExtra("MENSAJERO_CUSTOMER");
                        if (customerMessage != null) {
                            if (!customerMessage.isEmpty()) {
                                if (getActivity() instanceof HomeActivity) {
                                    ((HomeActivity) getActivity()).openMensajero(customerMessage);
                                }
                            }
                        }
                    }
                }

            });

    public RadiosPanelFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The order matters: initUI finds the recycler views that initAdapter later attaches
        // adapters to, and initTasks creates the handlers and Runnables before onResume can
        // trigger a fetch that posts them.
        View radiosPanelView = inflater.inflate(R.layout.fragment_radios_panel, container, false);
        initUI(radiosPanelView);
        initTasks();
        initAdapter();
        return radiosPanelView;
    }


    /**
     * Both feeds are fetched again on every resume. Their timers are removed in onStop, so this
     * fetch restarts their schedules.
     */
    @Override
    public void onResume() {
        super.onResume();
        getRadioItems();
        getRadioRosarioItems();
    }

    @Override
    public void onStop() {
        // Removes both feeds' pending Runnables so no fetch is scheduled while the fragment is
        // stopped; in-flight Volley requests are not cancelled here and may still reschedule tasks
        // when they complete.
        super.onStop();
        cancelAllTasks();
        cancelAllTasksRosario();
    }

    @Override
    public void onDestroyView() {
        // Only the main adapter has its receivers unregistered here; the Rosario adapter is not
        // touched.
        destroyTasks();
        destroyTasksRosario();
        if (radioPanelAdapter != null) {
            radioPanelAdapter.unregisterReceivers();
        }
        super.onDestroyView();
    }

    public LinearLayout getRadioPanelLayout() {
        return radioPanelLayout;
    }

    public boolean hasEnvivoItems() {
        // True only when the main list is non-null and has at least one item; an empty list after
        // a failed fetch gives false.
        return envivoItems != null && envivoItems.size() > 0;
    }

    public boolean hasEnvivoRosarioItems() {
        return envivoRosarioItems != null && envivoRosarioItems.size() > 0;
    }

    //region initViews
    private void initUI(View rootView) {
        // The outer layout starts hidden through showUI(false) and is made visible only once a
        // feed yields items, fails or comes back empty.
        radioPanelLayout = rootView.findViewById(R.id.radio_panel_layout);
        initUIRadios(rootView);
        initUIRadiosRosario(rootView);
        showUI(false);
    }

    /**
     * Each recycler view is shown at the full panel height from resources when its list has items
     * and set to GONE when empty, so one feed can show while the other stays hidden.
     */
    private void updateRadioPanelHeight() {
        try{
            if(envivoItems.size() > 0){
                radioPanelRecyclerView.setVisibility(View.VISIBLE);
                int newHeightRadiosPanel = (int) getResources().getDimension(R.dimen.radio_panel_height_full);
                radioPanelRecyclerView.requestLayout();
                radioPanelRecyclerView.getLayoutParams().height = newHeightRadiosPanel;
            }else{
                radioPanelRecyclerView.setVisibility(View.GONE);
            }

            if(envivoRosarioItems.size() > 0){
                radioRosarioPanelRecyclerView.setVisibility(View.VISIBLE);
                int newHeightRadiosRosarioPanel = (int) getResources().getDimension(R.dimen.radio_panel_height_full);
                radioRosarioPanelRecyclerView.requestLayout();
                radioRosarioPanelRecyclerView.getLayoutParams().height = newHeightRadiosRosarioPanel;
            }else{
                radioRosarioPanelRecyclerView.setVisibility(View.GONE);
            }
        }catch(Exception e){
            // Any exception while resizing, for example if the fragment is no longer attached when
            // getResources runs, is reported to Crashlytics instead of crashing the UI update.
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    //region initViews Radio
    private void initUIRadios(View rootView) {
        // Both panels scroll horizontally, each with its own LinearLayoutManager, since a layout
        // manager can serve only one RecyclerView.
        radioPanelRecyclerView = rootView.findViewById(R.id.radio_panel_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        radioPanelRecyclerView.setLayoutManager(linearLayoutManager);
    }
    private void initUIRadiosRosario(View rootView){
        radioRosarioPanelRecyclerView = rootView.findViewById(R.id.radio_rosario_panel_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        radioRosarioPanelRecyclerView.setLayoutManager(linearLayoutManager);
    }

    //endregion

    private void showUI(boolean showWidget) {
        // Recomputes each recycler's visibility before toggling the container, so showUI(true)
        // also hides an empty feed's list.
        updateRadioPanelHeight();
        int visibility = showWidget ? View.VISIBLE : View.GONE;
        radioPanelLayout.setVisibility(visibility);
    }

    //region Adapter
    private void initAdapter() {
        initRadiosAdapter();
        initRadiosRosarioAdapter();
    }
    private void initRadiosAdapter() {
        // Both adapters receive this fragment as their OpenRadioInfo, so a tap in either panel
        // reaches openRadioInfo below.
        radioPanelAdapter = new RadioPanelAdapter(this);
        radioPanelRecyclerView.setAdapter(radioPanelAdapter);
    }
    private void initRadiosRosarioAdapter() {
        radioRosarioPanelAdapter = new RadioPanelAdapter(this);
        radioRosarioPanelRecyclerView.setAdapter(radioRosarioPanelAdapter);
    }
    //endregion

    //region Task
    private void initTasks() {
        initRadioTasks();
        initRadioRosarioTasks();
    }
    private void initRadioTasks() {
        // A new handler and new task instances are made on each view creation; the isRosario flag
        // passed to each task selects which feed it refetches.
        updatePanelRadioHandler = new Handler();
        updatePanelRadioTask = new UpdatePanelRadioTask(this, false);
        updatePanelRadioFailedTask = new UpdatePanelRadioFailedTask(this, false);
        firstTimeUpdatePanelRadioFailedTask = new FirstTimeUpdatePanelRadioFailedTask(this, false);
    }
    private void initRadioRosarioTasks() {
        updatePanelRadioRosarioHandler = new Handler();
        updatePanelRadioRosarioTask = new UpdatePanelRadioTask(this, true);
        updatePanelRadioRosarioFailedTask = new UpdatePanelRadioFailedTask(this, true);
        firstTimeUpdatePanelRadioRosarioFailedTask = new FirstTimeUpdatePanelRadioFailedTask(this, true);

    }
    private void destroyTasks() {
        // Same removals as cancelAllTasks, run on view destruction so no queued Runnable refetches
        // after the view is gone.
        if (updatePanelRadioHandler != null) {
            updatePanelRadioHandler.removeCallbacks(updatePanelRadioTask);
            updatePanelRadioHandler.removeCallbacks(updatePanelRadioFailedTask);
            updatePanelRadioHandler.removeCallbacks(firstTimeUpdatePanelRadioFailedTask);
        }
    }
    private void destroyTasksRosario() {
        if (updatePanelRadioRosarioHandler != null) {
            updatePanelRadioRosarioHandler.removeCallbacks(updatePanelRadioRosarioTask);
            updatePanelRadioRosarioHandler.removeCallbacks(updatePanelRadioRosarioFailedTask);
            updatePanelRadioRosarioHandler.removeCallbacks(firstTimeUpdatePanelRadioRosarioFailedTask);
        }
    }
    //endregion

    private void notifyRadioPanelItemsChanged() {

        // Hands the current list to the adapter; a null adapter only logs, so a response arriving
        // before initAdapter is not shown.
        if (radioPanelAdapter != null && envivoItems != null) {
            radioPanelAdapter.setEnvivoItems(envivoItems);
        } else {
            Log.e(TAG, "notifyRadioPanelItemsChanged - Failed");
        }
    }
    private void notifyRadioRosarioPanelItemsChanged() {

        if (radioRosarioPanelAdapter != null && envivoRosarioItems != null) {
            radioRosarioPanelAdapter.setEnvivoItems(envivoRosarioItems);
        } else {
            Log.e(TAG, "notifyRadioRosarioPanelItemsChanged - Failed");
        }
    }
    //endregion

    //region Service
    private void getRadioItems() {
        Log.d(TAG, "getRadioItems() called: " + radiosURL);

        // A new listener per request, flagged false, so its response and failure paths go to the
        // main feed's handlers.
        RadioItemsResponseListener radioItemsListener = new RadioItemsResponseListener(this, false);

        StringRequest radioItemsStringRequest = new StringRequest(Request.Method.GET, radiosURL, new ResponseListener(radioItemsListener),
                new ResponseErrorListener(radioItemsListener));
        radioItemsStringRequest.setTag(TAG);

        // The request is built first but only enqueued when a context exists; when detached,
        // nothing is queued and no 2000 ms check is posted, so the feed stops until the next
        // onResume.
        Context context = getContext();
        if (context == null) {
            Log.e(TAG, "The context is null");
            return;
        }
        VolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(radioItemsStringRequest);
        // Posts the 2000 ms check after enqueuing; Volley delivers the response later, so a
        // success within 2 s cancels this check through cancelAllTasks in
        // startUpdateRadioItemsTask.
        handleGetRadioItemsFirstTimeFailed();
    }

    private void getRadioRosarioItems() {
        Log.d(TAG, "getRadioRosarioItems() called: " + radiosRosarioURL);

        // Flagged true so the response and failure paths go to the Rosario handlers and list.
        RadioItemsResponseListener radioItemsListener = new RadioItemsResponseListener(this, true);

        StringRequest radioItemsStringRequest = new StringRequest(Request.Method.GET, radiosRosarioURL, new ResponseListener(radioItemsListener),
                new ResponseErrorListener(radioItemsListener));
        radioItemsStringRequest.setTag(TAG);

        Context context = getContext();
        if (context == null) {
            Log.e(TAG, "The context is null");
            return;
        }
        VolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(radioItemsStringRequest);
        handleGetRadioRosarioItemsFirstTimeFailed();
    }
    //endregion

    //region Tasks Manager
    private void cancelAllTasks() {
        // Removes all three main-feed Runnables, so any scheduler that calls this first leaves
        // exactly one pending task for the feed.
        Log.d(TAG, "cancelAllTasks: ");
        if (updatePanelRadioHandler != null && updatePanelRadioTask != null) {
            updatePanelRadioHandler.removeCallbacks(updatePanelRadioTask);
        }
        if (updatePanelRadioHandler != null && updatePanelRadioFailedTask != null) {
            updatePanelRadioHandler.removeCallbacks(updatePanelRadioFailedTask);
        }
        if (updatePanelRadioHandler != null && firstTimeUpdatePanelRadioFailedTask != null) {
            updatePanelRadioHandler.removeCallbacks(firstTimeUpdatePanelRadioFailedTask);
        }
    }
    private void cancelAllTasksRosario(){
        Log.d(TAG, "cancelAllTasksRosario: ");
        if (updatePanelRadioRosarioHandler != null && updatePanelRadioRosarioTask != null) {
            updatePanelRadioRosarioHandler.removeCallbacks(updatePanelRadioRosarioTask);
        }
        if (updatePanelRadioRosarioHandler != null && updatePanelRadioRosarioFailedTask != null) {
            updatePanelRadioRosarioHandler.removeCallbacks(updatePanelRadioRosarioFailedTask);
        }
        if (updatePanelRadioRosarioHandler != null && firstTimeUpdatePanelRadioRosarioFailedTask != null) {
            updatePanelRadioRosarioHandler.removeCallbacks(firstTimeUpdatePanelRadioRosarioFailedTask);
        }
    }

    private void startUpdateRadioItemsTask() {
        if((updatePanelRadioHandler != null) && (updatePanelRadioTask != null)) {
            Log.d(TAG, "startUpdateRadioItemsTask: FIVE_MINUTES");
            // Clearing first drops a pending 2000 ms check or retry; for example a response at 800
            // ms after the request posts the next refresh for 300800 ms.
            cancelAllTasks();
            updatePanelRadioHandler.postDelayed(updatePanelRadioTask, 300000L);
        }else{
            Log.e(TAG, "startUpdateRadioItemsTask - Fail!");
        }
    }

    private void startUpdateRadioRosarioItemsTask() {
        if((updatePanelRadioRosarioHandler != null) && (updatePanelRadioRosarioTask != null)) {
            Log.d(TAG, "startUpdateRadioRosarioItemsTask: FIVE_MINUTES");
            cancelAllTasksRosario();
            updatePanelRadioRosarioHandler.postDelayed(updatePanelRadioRosarioTask, 300000L);
        }else{
            Log.e(TAG, "startUpdateRadioRosarioItemsTask - Fail!");
        }
    }

    private void handleGetRadioItemsFailed() {
        if((updatePanelRadioHandler != null) && (updatePanelRadioFailedTask != null)) {
            Log.e(TAG, "handleGetRadioItemsFailed: FIVE_SECONDS");
            // Cancels then retries after 5000 ms; the main list is left as it was, so items from
            // an earlier success stay on screen during retries.
            cancelAllTasks();
            updatePanelRadioHandler.postDelayed(updatePanelRadioFailedTask, 5000L);
        }else{
            Log.e(TAG, "handleGetRadioItemsFailed - Fail!");
        }
    }

    private void handleGetRadioRosarioItemsFailed() {
        if((updatePanelRadioRosarioHandler != null) && (updatePanelRadioRosarioFailedTask != null)) {
            Log.e(TAG, "handleGetRadioRosarioItemsFailed: FIVE_SECONDS");
            cancelAllTasksRosario();
            // A Rosario failure empties its list and calls showUI(true), so the Rosario panel is
            // hidden while the main panel stays visible if it has items.
            envivoRosarioItems.clear();
            notifyRadioRosarioPanelItemsChanged();
            showUI(true);
            updatePanelRadioRosarioHandler.postDelayed(updatePanelRadioRosarioFailedTask, 5000L);
        }else{
            Log.e(TAG, "handleGetRadioRosarioItemsFailed - Fail!");
        }
    }

    /**
     * Used when the Rosario feed parses to zero valid items: same clearing as a failure, but the
     * retry uses the failed-task Runnable after 300000 ms instead of 5000 ms.
     */
    private void handleGetRadioRosarioItemsZero() {
        if((updatePanelRadioRosarioHandler != null) && (updatePanelRadioRosarioFailedTask != null)) {
            Log.e(TAG, "handleGetRadioRosarioItemsZero: FIVE_MINUTES");
            cancelAllTasksRosario();
            envivoRosarioItems.clear();
            notifyRadioRosarioPanelItemsChanged();
            showUI(true);
            updatePanelRadioRosarioHandler.postDelayed(updatePanelRadioRosarioFailedTask, 300000L);
        }else{
            Log.e(TAG, "handleGetRadioRosarioItemsFailed - Fail!");
        }
    }

    private void handleGetRadioItemsFirstTimeFailed() {
        if((updatePanelRadioHandler != null) && (firstTimeUpdatePanelRadioFailedTask != null)) {
            // Posted on every fetch without cancelling first; a later scheduler's cancelAllTasks
            // removes it.
            updatePanelRadioHandler.postDelayed(firstTimeUpdatePanelRadioFailedTask, 2000L);
        }else{
            Log.e(TAG, "handleGetRadioItemsFirstTimeFailed - Fail!");
        }
    }
    private void handleGetRadioRosarioItemsFirstTimeFailed() {
        if((updatePanelRadioRosarioHandler != null) && (firstTimeUpdatePanelRadioRosarioFailedTask != null)) {
            updatePanelRadioRosarioHandler.postDelayed(firstTimeUpdatePanelRadioRosarioFailedTask, 2000L);
        }else{
            Log.e(TAG, "handleGetRadioRosarioItemsFirstTimeFailed - Fail!");
        }
    }
    //endregion

    //region Parser Response XML
    private void handleRadioItemsResponse(String response, boolean isRosario) {
        // A null response is ignored and nothing is rescheduled here; parse exceptions and a
        // missing radios node both fall through to the feed's failure handler.
        if (response != null) {
            try {
                XMLPropertyListNoValidateConfiguration xmlPropertyListNoValidateConfiguration = new XMLPropertyListNoValidateConfiguration();
                xmlPropertyListNoValidateConfiguration.load(new StringReader(response));

                // Only the first child of the plist root is read as the radios node.
                ConfigurationNode radios = xmlPropertyListNoValidateConfiguration.getRoot().getChild(0);
                if (radios != null) {
                    // Exceptions thrown by getNewRadioItems, such as a failed cast or a null
                    // activity, land in the catch below and trigger a 5000 ms retry.
                    List<EnvivoItem> newEnvivoItems = getNewRadioItems(radios);
                    processNewEnvivoItems(newEnvivoItems, isRosario);
                } else {
                    Log.e(TAG, "handleRadioItemsResponse - Radios Null");
                    if(isRosario){
                        handleGetRadioRosarioItemsFailed();
                    }else{
                        handleGetRadioItemsFailed();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "handleRadioItemsResponse: ", e);
                if(isRosario){
                    handleGetRadioRosarioItemsFailed();
                }else{
                    handleGetRadioItemsFailed();
                }
            }
        }
    }

    private void processNewEnvivoItems(List<EnvivoItem> newEnvivoItems, boolean isRosario) {
        // A non-empty list replaces the feed's list, schedules its 5-minute refresh, shows the
        // panel and runs the autoplay check; an empty one goes to the error paths.
        if (newEnvivoItems.size() > 0) {
            if(isRosario){
                envivoRosarioItems = newEnvivoItems;
                notifyRadioRosarioPanelItemsChanged();
                startUpdateRadioRosarioItemsTask();
            }else{
                envivoItems = newEnvivoItems;
                notifyRadioPanelItemsChanged();
                startUpdateRadioItemsTask();
            }
            showUI(true);
            checkIfAutoPlayRadio();
        } else {
            Log.e(TAG, "processNewEnvivoItems - newEnvivoItems empty!");
            if(isRosario){
                // An empty Rosario feed waits 300000 ms before refetching, while an empty main
                // feed is treated as a failure and retried after 5000 ms.
                handleGetRadioRosarioItemsZero();
            }else{
                handleGetRadioItemsFailed();
            }
        }
    }
    /**
     * Clearing autoplayRadioId before playing makes at most one radio start: once it is null, no
     * later item in either list matches.
     */
    private void checkIfAutoPlayRadio() {
        // Scans both lists for the requested track id; with no HomeActivity host or no pending id
        // nothing plays.
        HomeActivity homeActivity = ((HomeActivity) getActivity());
        if (homeActivity != null && homeActivity.autoplayRadioId != null) {
            // The first list is always searched before the second, so an id present in both plays
            // the main feed's item.
            for (EnvivoItem envivoItem : envivoItems) {
                if (envivoItem.getTrackId().equals(homeActivity.autoplayRadioId)) {
                    homeActivity.autoplayRadioId = null;
                    playRadio(envivoItem);
                    break;
                }
            }
            for (EnvivoItem envivoItem : envivoRosarioItems) {
                if (envivoItem.getTrackId().equals(homeActivity.autoplayRadioId)) {
                    homeActivity.autoplayRadioId = null;
                    playRadio(envivoItem);
                    break;
                }
            }
        }
    }

    private void playRadio(EnvivoItem envivoItem) {
        if (envivoItem != null) {
            PlayerManager playerManager = PlayerManager.getInstance(getContext());
            if (playerManager != null) {
                // Stops any current playback before starting the new PlayerItem built from the
                // item's title, tracking events, string labels and url.
                playerManager.stop();
                playerManager.play(new PlayerItem(envivoItem.getTitleRadio(), envivoItem.getPlayEventTracking(), getResources().getString(R.string.EVENT_LABEL_PLAY), envivoItem.getStopEventTracking(), getResources().getString(R.string.EVENT_LABEL_STOP), envivoItem.url));
            }
        }
    }

    private List<EnvivoItem> getNewRadioItems(ConfigurationNode radios) throws NullPointerException {
        // The radios node value is cast to a collection of per-radio configurations; each becomes
        // one EnvivoItem.
        Collection<XMLPropertyListNoValidateConfiguration> xmlPropertyListNoValidateConfigurationCollection = (Collection<XMLPropertyListNoValidateConfiguration>) radios.getValue();
        List<EnvivoItem> newEnvivoItems = new ArrayList<>();

        for (XMLPropertyListNoValidateConfiguration configuration : xmlPropertyListNoValidateConfigurationCollection) {
            // Invalid items are logged and skipped, so the returned list may be shorter than the
            // node's collection, or empty, which the caller treats as a failed or empty feed.
            EnvivoItem envivoItem = new EnvivoItem(getActivity().getApplicationContext(), configuration);
            if (EnvivoItem.validate(envivoItem)) {
                newEnvivoItems.add(updateEnvivoItemState(envivoItem));
            } else {
                Log.e(TAG, "getNewRadioItems - Error loading envivo item: " + envivoItem);
            }
        }
        return newEnvivoItems;
    }

    private EnvivoItem updateEnvivoItemState(EnvivoItem envivoItem) {
        PlayerManager playerManager = PlayerManager.getInstance(getContext());

        // Copies the player's buffering or playing state onto a freshly parsed item whose url
        // equals the current source, so a rebuilt list keeps the playing radio marked.
        if (playerManager != null && envivoItem.url.equals(playerManager.getCurrentSource())) {
            envivoItem.setBuffering(playerManager.getState() == PlayerState.buffering);
            envivoItem.setPlaying(playerManager.getState() == PlayerState.playing);
        }
        return envivoItem;
    }

    //endregion

    //region OpenRadioInfo Impl
    @Override
    public void openRadioInfo(EnvivoItem envivoItem) {
        // Opens RadioInfoActivity with the item's info URL under KEY_RADIO_INFO_URL; its result
        // comes back through mStartForResult.
        Intent informacionRadioIntent = new Intent(getContext(), RadioInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("KEY_RADIO_INFO_URL", envivoItem.getRadioInfoUrl());
        informacionRadioIntent.putExtras(bundle);
        HomeActivity homeActivity = ((HomeActivity) getActivity());
        if (homeActivity != null) {
            // Sets HomeActivity's notReload flag before launching; it is set only when the host is
            // attached.
            homeActivity.notReload = true;
        }
        mStartForResult.launch(informacionRadioIntent);
    }
    //endregion

    //region UpdatePanelRadioTask
    private static class UpdatePanelRadioTask implements Runnable {
        /**
         * A weak reference keeps a queued task from holding the fragment reachable; once it is
         * collected, run does nothing.
         */
        private final WeakReference<RadiosPanelFragment> radiosPanelFragment;
        private final boolean isRosario;

        UpdatePanelRadioTask(RadiosPanelFragment radiosPanelFragment, Boolean isRosario) {
            this.radiosPanelFragment = new WeakReference<>(radiosPanelFragment);
            this.isRosario = isRosario;
        }

        @Override
        public void run() {
            Log.e(TAG, "UpdatePanelRadioTask");
            // Refetches the selected feed; the fetch in turn posts its own 2000 ms check and, on
            // the result, the next refresh or retry.
            if(radiosPanelFragment.get() != null){
                if (isRosario) {
                    radiosPanelFragment.get().getRadioRosarioItems();
                } else {
                    radiosPanelFragment.get().getRadioItems();
                }
            }
        }
    }
    //endregion

    //region UpdatePanelRadioFailedTask
    private static class UpdatePanelRadioFailedTask implements Runnable {
        /**
         * Behaves like UpdatePanelRadioTask but is a separate instance, so the handler can remove
         * the retry independently of the refresh.
         */
        private final WeakReference<RadiosPanelFragment> radiosPanelFragment;
        private final boolean isRosario;

        UpdatePanelRadioFailedTask(RadiosPanelFragment radiosPanelFragment, boolean isRosario) {
            this.radiosPanelFragment = new WeakReference<>(radiosPanelFragment);
            this.isRosario = isRosario;
        }

        @Override
        public void run() {
            Log.e(TAG, "UpdatePanelRadioFailedTask");
            if(radiosPanelFragment.get() != null){
                if (isRosario) {
                    radiosPanelFragment.get().getRadioRosarioItems();
                } else {
                    radiosPanelFragment.get().getRadioItems();
                }
            }
        }
    }
    //endregion

    //region FirstTimeUpdatePanelRadioFailedTask
    private static class FirstTimeUpdatePanelRadioFailedTask implements Runnable {
        /**
         * Runs 2000 ms after each fetch is enqueued, unless a success or failure handler removed
         * it first.
         */
        private final WeakReference<RadiosPanelFragment> radiosPanelFragment;
        private final boolean isRosario;

        FirstTimeUpdatePanelRadioFailedTask(RadiosPanelFragment radiosPanelFragment, boolean isRosario) {
            this.radiosPanelFragment = new WeakReference<>(radiosPanelFragment);
            this.isRosario = isRosario;
        }

        @Override
        public void run() {
            if (radiosPanelFragment.get() != null) {
                if (isRosario) {
                    radiosPanelFragment.get().cancelAllTasksRosario();
                    radiosPanelFragment.get().getRadioRosarioItems();
                } else {
                    // For the main feed it refetches only when the list is still empty, for
                    // example when the first request has not returned within 2 s; a populated list
                    // leaves the scheduled refresh alone.
                    if (radiosPanelFragment.get().envivoItems != null) {
                        if (radiosPanelFragment.get().envivoItems.size() == 0) {
                            radiosPanelFragment.get().cancelAllTasks();
                            radiosPanelFragment.get().getRadioItems();
                        }
                    }
                }
            }
        }
    }
    //endregion

    //region RadioItemsResponseListener
    private static class RadioItemsResponseListener implements StringResponseListener {

        /**
         * Wraps the callbacks weakly so an in-flight Volley request does not keep the fragment
         * reachable; a response for a collected fragment is dropped.
         */
        private final WeakReference<RadiosPanelFragment> radiosPanelFragment;
        private final boolean isRosario;

        RadioItemsResponseListener(RadiosPanelFragment radiosPanelFragment, boolean isRosario) {
            this.radiosPanelFragment = new WeakReference<>(radiosPanelFragment);
            this.isRosario = isRosario;
        }

        @Override
        public void onSuccess(String response) {
            Log.d(TAG, "RadioItemsResponseListener - onSuccess");

            // The isRosario flag from construction picks which list and scheduler the parsed
            // response updates.
            if(radiosPanelFragment.get() != null){
                radiosPanelFragment.get().handleRadioItemsResponse(response, isRosario);
            }
        }

        @Override
        public void onFailure(VolleyError error) {
            Log.e(TAG, "MenuItemsResponseListener - onFailure: ", error);
            // With the fragment gone nothing is rescheduled, so that feed's cycle ends with this
            // failure.
            if(radiosPanelFragment.get() == null){
                return;
            }
            if(isRosario){
                radiosPanelFragment.get().handleGetRadioRosarioItemsFailed();
            }else{
                radiosPanelFragment.get().handleGetRadioItemsFailed();
            }
        }
    }
    //endregion

}
