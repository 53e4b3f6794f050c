/*
 * Loads a property-list XML listing of live radio sections over HTTP with Volley, turns it into
 * sections of items and shows them in a RecyclerView, with a loading view until data arrives. A
 * fetch starts on every onResume. A parsed response schedules a refetch five minutes later, and a
 * failure schedules one after five seconds. Each fetch also schedules a two-second check that
 * refetches while the list is still empty. All three timers are Runnables on one Handler that hold
 * the fragment only weakly, and cancelAllTasks clears them before each new timer and in onStop;
 * tapping an item opens a radio info screen whose result can forward a customer value to
 * HomeActivity.
 */
package com.evnotro.cadena.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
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
import com.evnotro.cadena.R;
import com.evnotro.cadena.RadioInfoActivity;
import com.evnotro.cadena.adapter.EnVivoSectionAdapter;
import com.evnotro.cadena.adapter.ui.OpenRadioInfo;
import com.evnotro.cadena.listItem.EnvivoItem;
import com.evnotro.cadena.listItem.EnvivoSection;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.configuration.tree.ConfigurationNode;

public class EnvivoFragment extends Fragment implements OpenRadioInfo {
    private static final String TAG = EnvivoFragment.class.getName();
    /**
     * Sections shown by the adapter. The same list instance is handed to each new adapter, and
     * addEnvivoItems clears and refills it in place; its emptiness is what the two-second check
     * tests.
     */
    private final List<EnvivoSection> envivoItems = new ArrayList<>();
    private LinearLayout loading;
    private EnVivoSectionAdapter envivoSectionAdapter;
    private RecyclerView envivoItemsRecyclerView;
    /**
     * Recreated by initEnvivoTasks together with the three tasks on each onCreateView; both
     * posting and removal go through this field.
     */
    private Handler envivoItemsHandler = new Handler();
    private EnvivoItemsTask envivoItemsTask;
    private EnvivoFailedTask envivoFailedTask;

    /**
     * Posted on every fetch, but it refetches only if no section has been loaded yet.
     */
    private FirstTimeEnvivoItemsFailedTask firstTimeEnvivoItemsFailedTask;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_en_vivo, container, false);
        loading = view.findViewById(R.id.loading_envivo_items);
        envivoItemsRecyclerView = view.findViewById(R.id.envivo_recycler_view);
        // Starts in the loading state, with the spinner visible and the list hidden, until
        // setupEnvivoSectionsRecyclerView swaps them.
        loading.setVisibility(View.VISIBLE);
        envivoItemsRecyclerView.setVisibility(View.GONE);
        // The tasks must exist before onResume calls getEnvivoItems, because the posting helpers
        // only log and skip scheduling when a task is null.
        initEnvivoTasks();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume refetches, so returning to the screen reloads the list even if it was
        // already showing.
        getEnvivoItems();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the pending timers so no refetch fires while stopped; the next onResume starts
        // the cycle again.
        cancelAllTasks();
    }

    private void initEnvivoTasks() {
        envivoItemsHandler = new Handler();
        envivoItemsTask = new EnvivoItemsTask(this);
        envivoFailedTask = new EnvivoFailedTask(this);
        firstTimeEnvivoItemsFailedTask = new FirstTimeEnvivoItemsFailedTask(this);
    }

    /**
     * Switches back to the loading view and queues a GET whose success and error both go to one
     * weak listener, then arms the two-second empty-list check. With no context, nothing is queued
     * and no check is posted.
     */
    private void getEnvivoItems() {
        loading.setVisibility(View.VISIBLE);
        envivoItemsRecyclerView.setVisibility(View.GONE);

        String url = "https://static.cdn.radiostream.example/app/lista-en-vivo.asp";

        EnvivoItemsResponseListener envivoItemsResponseListener = new EnvivoItemsResponseListener(this);
        StringRequest request = new StringRequest(Request.Method.GET, url, new ResponseListener(envivoItemsResponseListener), new ResponseErrorListener(envivoItemsResponseListener));
        request.setTag(TAG);
        Context context = getContext();
        if (context == null) {
            Log.e(TAG, "The context is null");
            return;
        }
        VolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(request);
        // Example trace: the request is queued at 0 s and the check fires at 2 s. If no response
        // has filled envivoItems by then, the check clears the timers and calls getEnvivoItems
        // again, which queues another request and a new check for 4 s. This repeats until sections
        // load.
        handleEnvivoItemsFirstTimeFailed();
    }

    private void handleEnvivoItemsFirstTimeFailed() {
        if (envivoItemsHandler != null && firstTimeEnvivoItemsFailedTask != null) {
            envivoItemsHandler.postDelayed(firstTimeEnvivoItemsFailedTask, 2 * DateUtils.SECOND_IN_MILLIS);
        } else {
            Log.e(TAG, "handleEnvivoItemsFirstTimeFailed - Fail!");
        }
    }

    @SuppressWarnings("deprecation")
    private void handleEnvivoItemsResponse(String response) {
        // A null body returns here without scheduling a retry or a refresh.
        if (response == null) {
            return;
        }
        try {
            // The root's first child is expected to hold the collection of sections. Any exception
            // while loading or reading it goes to the five-second retry, the same as a network
            // error.
            XMLPropertyListNoValidateConfiguration cadena3 = new XMLPropertyListNoValidateConfiguration();
            cadena3.load(new StringReader(response));
            ConfigurationNode apiItems = cadena3.getRoot().getChild(0);
            if (apiItems != null) {
                addEnvivoItems(apiItems);
                // The list is rebuilt and shown before startUpdateEnVivoItemsTask cancels the
                // pending two-second check and arms the five-minute refresh. So a response that
                // parses into zero sections shows an empty list and waits five minutes instead of
                // retrying after two seconds.
                setupEnvivoSectionsRecyclerView();
                startUpdateEnVivoItemsTask();
            } else {
                Log.e(TAG, "handleEnvivoItemsResponse - Items Null");
                handleEnvivoItemsFailed();
            }
        } catch (Exception e) {
            Log.e(TAG, "handleEnvivoItemsResponse: ", e);
            handleEnvivoItemsFailed();
        }
    }

    /**
     * Rebuilds envivoItems from the node's value, which is cast to a collection of configurations.
     * Each one supplies a "title" string and a "Radios" list whose elements become EnvivoItems.
     * Without a context it returns before clearing, so the previous sections stay.
     */
    @SuppressWarnings({"deprecation", "unchecked"})
    private void addEnvivoItems(ConfigurationNode apiItems) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        envivoItems.clear();
        for (Object apiItem : (Collection<?>) apiItems.getValue()) {
            XMLPropertyListNoValidateConfiguration apiBodyItem = (XMLPropertyListNoValidateConfiguration) apiItem;
            String sectionTitle = apiBodyItem.getString("title");
            ArrayList<EnvivoItem> items = new ArrayList<>();
            ArrayList<XMLPropertyListNoValidateConfiguration> radios = (ArrayList<XMLPropertyListNoValidateConfiguration>) (ArrayList) apiBodyItem.getList("Radios");
            for (XMLPropertyListNoValidateConfiguration radio : radios) {
                items.add(new EnvivoItem(context, radio));
            }
            // A section with no radios is dropped; for example, sections with 3, 0 and 2 radios
            // give two entries.
            if (!items.isEmpty()) {
                envivoItems.add(new EnvivoSection(sectionTitle, items));
            }
        }
    }

    /**
     * Clears every pending timer first so only the five-second retry remains. When that retry
     * fires, EnvivoFailedTask calls getEnvivoItems, which also arms a new two-second check.
     */
    private void handleEnvivoItemsFailed() {
        if (envivoItemsHandler != null && envivoFailedTask != null) {
            Log.e(TAG, "handleEnvivoItemsFailed: " + "FIVE_SECONDS");
            cancelAllTasks();
            envivoItemsHandler.postDelayed(envivoFailedTask, 5000);
        } else {
            Log.e(TAG, "handleEnvivoItemsFailed - Fail!");
        }
    }

    private void cancelAllTasks() {
        Log.d(TAG, "cancelAllTasks: ");
        // removeCallbacks drops every pending post of that Runnable, so duplicate posts left by
        // repeated fetches are removed too.
        if (envivoItemsHandler != null && envivoItemsTask != null) {
            envivoItemsHandler.removeCallbacks(envivoItemsTask);
        }
        if (envivoItemsHandler != null && envivoFailedTask != null) {
            envivoItemsHandler.removeCallbacks(envivoFailedTask);
        }
        if (envivoItemsHandler != null && firstTimeEnvivoItemsFailedTask != null) {
            envivoItemsHandler.removeCallbacks(firstTimeEnvivoItemsFailedTask);
        }
    }

    private void startUpdateEnVivoItemsTask() {
        if (envivoItemsHandler != null && envivoItemsTask != null) {
            Log.d(TAG, "startUpdateEnVivoItemsTask: " + "FIVE_MINUTES");
            cancelAllTasks();
            // 5 × 60,000 ms = 300,000 ms. Cancelling first keeps a single refresh pending instead
            // of one per response.
            envivoItemsHandler.postDelayed(envivoItemsTask, 5 * DateUtils.MINUTE_IN_MILLIS);
        } else {
            Log.e(TAG, "startUpdateEnVivoItemsTask - Fail!");
        }
    }

    private void setupEnvivoSectionsRecyclerView() {
        // Builds a new adapter over the shared list on every successful response instead of
        // notifying the existing one; the fragment itself serves as the OpenRadioInfo click
        // callback.
        envivoSectionAdapter = new EnVivoSectionAdapter(getContext(), envivoItems, this);
        envivoItemsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        envivoItemsRecyclerView.setAdapter(envivoSectionAdapter);
        loading.setVisibility(View.GONE);
        envivoItemsRecyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void openRadioInfo(EnvivoItem item) {
        // Passes the item's info URL under "KEY_RADIO_INFO_URL" and launches through
        // mStartForResult so the result comes back to the callback below.
        Intent intent = new Intent(getContext(), RadioInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("KEY_RADIO_INFO_URL", item.getRadioInfoUrl());
        intent.putExtras(bundle);
        mStartForResult.launch(intent);
    }

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the fragment is created. The callback acts only on RESULT_OK with a non-empty
     * "MENSAJERO_CUSTOMER" extra, and only when the host is HomeActivity, which then receives
     * openMensajero with that value.
     */
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        String customer = data.getStringExtra("MENSAJERO_CUSTOMER");
                        if (customer != null && !customer.isEmpty() && getActivity() instanceof HomeActivity) {
                            HomeActivity homeActivity = (HomeActivity) getActivity();
                            homeActivity.openMensajero(customer);
                        }
                    }
                }
            });

    /**
     * Static with a WeakReference so the queued request doesn't keep the fragment reachable; a
     * callback arriving after the fragment is collected is ignored.
     */
    private static class EnvivoItemsResponseListener implements StringResponseListener {
        private final WeakReference<EnvivoFragment> enVivoFragment;

        EnvivoItemsResponseListener(EnvivoFragment fragment) {
            enVivoFragment = new WeakReference<>(fragment);
        }

        @Override
        public void onSuccess(String string) {
            Log.d(TAG, "EnvivoItemsResponseListener - onSuccess");
            if (enVivoFragment.get() == null) return;
            enVivoFragment.get().handleEnvivoItemsResponse(string);
        }

        @Override
        public void onFailure(VolleyError error) {
            Log.e(TAG, "EnvivoItemsResponseListener - onFailure: ", error);
            if (enVivoFragment.get() == null) return;
            enVivoFragment.get().handleEnvivoItemsFailed();
        }
    }

    /**
     * The five-minute refresh, which calls getEnvivoItems if the fragment is still reachable.
     */
    private static class EnvivoItemsTask implements Runnable {
        private final WeakReference<EnvivoFragment> enVivoFragment;

        EnvivoItemsTask(EnvivoFragment fragment) {
            enVivoFragment = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            Log.e(TAG, "EnvivoItemsTask");
            EnvivoFragment fragment = enVivoFragment.get();
            if (fragment != null) {
                fragment.getEnvivoItems();
            }
        }
    }

    /**
     * The five-second retry after a failed or unparseable response. It does the same thing as
     * EnvivoItemsTask but is a separate Runnable, so each can be removed on its own.
     */
    private static class EnvivoFailedTask implements Runnable {
        private final WeakReference<EnvivoFragment> enVivoFragment;

        EnvivoFailedTask(EnvivoFragment fragment) {
            enVivoFragment = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            Log.e(TAG, "UpdatePanelRadioFailedTask");
            if (enVivoFragment.get() != null) {
                enVivoFragment.get().getEnvivoItems();
            }
        }

    }

    private static class FirstTimeEnvivoItemsFailedTask implements Runnable {
        private final WeakReference<EnvivoFragment> enVivoFragment;

        FirstTimeEnvivoItemsFailedTask(EnvivoFragment fragment) {
            enVivoFragment = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            // The size check separates "still waiting" from "loaded": with any section present it
            // does nothing, otherwise it clears the timers and starts a new fetch.
            if (enVivoFragment.get() != null && enVivoFragment.get().envivoItems != null) {
                if (enVivoFragment.get().envivoItems.size() == 0) {
                    enVivoFragment.get().cancelAllTasks();
                    enVivoFragment.get().getEnvivoItems();
                }
            }
        }
    }
}
