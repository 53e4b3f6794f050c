/*
 * Loads a list of chat entries from a URL held in string resources, parses the reply as an XML
 * property list and shows the active, valid entries in a vertical RecyclerView. onResume starts
 * each load, and the Volley reply reaches MensajeroItemsListener, which hands the text to
 * addMensajeroItems. Parsing then fills mensajeroItems, which the adapter and goToChatFragment
 * share. A network or parse failure schedules another load five seconds later through a Handler,
 * and onDestroy drops any pending one. Tapping an entry, or a customer preset through
 * setOpenCustomer, swaps in a ChatFragment in the container chosen by setIdLayout.
 */
package com.ralvonor.mensajero.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralvonor.commons.support.ResponseErrorListener;
import com.ralvonor.commons.support.ResponseListener;
import com.ralvonor.commons.support.StringResponseListener;
import com.ralvonor.commons.support.VolleyFragment;
import com.ralvonor.commons.support.VolleySingleton;
import com.ralvonor.commons.utils.XMLPropertyListNoValidateConfiguration;
import com.ralvonor.mensajero.R;
import com.ralvonor.mensajero.adapters.MensajerosAdapter;
import com.ralvonor.mensajero.models.MensajeroItem;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.tree.ConfigurationNode;

public class MensajeroListFragment extends VolleyFragment {

    private static final String TAG = "MensajeroListFragment";

    private static final String MENSAJERO = "mensajero";

    private static final String COMPONENT = "component";
    private static final String TITLE = "title";
    private static final String DESCRIPTION = "description";
    private static final String ICON = "icon";
    private static final String ACTIVE = "active";
    private static final String TRACK_ID = "trackId";

    /**
     * Filled by the parser and handed by reference to each new adapter, so positions from clicks
     * index straight into it; it is cleared only when a reply yields a first node.
     */
    private final List<MensajeroItem> mensajeroItems = new ArrayList<>();

    private RelativeLayout loadingMensajeroItems;
    private RecyclerView mensajerosRecyclerView;

    private MensajeroItemsListener mensajeroItemsListener;
    /**
     * Both are made lazily on the first load and reused, so a single pending retry can be found
     * and cancelled; once onDestroy nulls them, retryMensajeroItems does nothing until a new load
     * recreates them.
     */
    private MensajeroRetryFailHandler mensajeroItemsRetryFailTask;
    private Handler mensajeroItemsRetryHandler;

    /**
     * Container id for the chat; it must equal one of the LoginMensajeroFragment constants checked
     * in goToChatFragment, or no fragment transaction is made.
     */
    private int idLayout;
    /**
     * Customer whose chat opens as soon as the next list load finishes; null means none was set,
     * and checkOpenCustomer resets it to empty after one use.
     */
    private String openCustomer;

    /**
     * Set when a chat is opened and cleared on every resume.
     */
    private boolean isInChat;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_mensajeros_list, container, false);
        mensajerosRecyclerView = (RecyclerView) view.findViewById(R.id.mensajeros_recyclerview);
        loadingMensajeroItems = (RelativeLayout) view.findViewById(R.id.loading_mensajero_items);
        // The listener holds only a weak reference, so a pending reply does not keep a destroyed
        // fragment alive.
        createListeners();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // The load is asynchronous, so isInChat is cleared before any reply arrives; a preset
        // customer may set it again once the list loads.
        getMensajeroItems();
        isInChat = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a queued retry so it cannot start a load after the fragment is gone.
        if (mensajeroItemsRetryHandler != null && mensajeroItemsRetryFailTask != null) {
            mensajeroItemsRetryHandler.removeCallbacks(mensajeroItemsRetryFailTask);
            mensajeroItemsRetryHandler = null;
            mensajeroItemsRetryFailTask = null;
        }
    }

    public boolean isInChat() {
        return isInChat;
    }

    private void createListeners() {
        if (isDetached()) {
            return;
        }
        mensajeroItemsListener = new MensajeroItemsListener(this);
    }

    // Start requests methods

    public void getMensajeroItems() {
        // The loading overlay stays visible until setupMensajeroItems hides it, so a failed load
        // leaves it up while retries run.
        loadingMensajeroItems.setVisibility(View.VISIBLE);
        if (mensajeroItemsRetryHandler == null) mensajeroItemsRetryHandler = new Handler();
        if (mensajeroItemsRetryFailTask == null) mensajeroItemsRetryFailTask = new MensajeroRetryFailHandler(this);
        // One listener backs both the success and the error wrapper, so every outcome arrives in
        // MensajeroItemsListener.
        StringRequest request = new StringRequest(Request.Method.GET, getString(R.string.MENSAJEROS_URL),
                new ResponseListener(mensajeroItemsListener), new ResponseErrorListener(mensajeroItemsListener));
        request.setTag(MENSAJERO);
        VolleySingleton.getInstance(getContext()).addToRequestQueue(request);
    }

    // End requests methods

    // Start retry handlers

    private void retryMensajeroItems() {
        if (mensajeroItemsRetryHandler != null && mensajeroItemsRetryFailTask != null) {
            // Cancelling before posting keeps at most one retry queued: if two failures arrive 1 s
            // apart, only the second one's 5000 ms delay survives, so the reload runs 6 s after
            // the first failure.
            mensajeroItemsRetryHandler.removeCallbacks(mensajeroItemsRetryFailTask);
            mensajeroItemsRetryHandler.postDelayed(mensajeroItemsRetryFailTask, 5000);
        }
    }

    // End retry handlers

    // Start static classes

    private static class MensajeroRetryFailHandler implements Runnable {

        private final WeakReference<MensajeroListFragment> mensajeroListFragment;

        MensajeroRetryFailHandler(final MensajeroListFragment mensajeroListFragment) {
            this.mensajeroListFragment = new WeakReference<>(mensajeroListFragment);
        }

        @Override
        public void run() {
            // Starts a fresh load, which re-posts this same runnable if it fails again.
            mensajeroListFragment.get().getMensajeroItems();
        }

    }

    private static class MensajeroItemsListener implements StringResponseListener {

        private WeakReference<MensajeroListFragment> mensajeroListFragment;

        MensajeroItemsListener(MensajeroListFragment mensajeroListFragment) {
            this.mensajeroListFragment = new WeakReference<>(mensajeroListFragment);
        }

        @Override
        public void onSuccess(@NonNull String response) {
            Log.d(TAG, "getMensajeroItems - onResponse");
            final MensajeroListFragment fragment = mensajeroListFragment.get();
            // A reply that arrives after the fragment was collected is dropped.
            if (fragment == null) return;
            fragment.addMensajeroItems(response);
        }

        @Override
        public void onFailure(@NonNull VolleyError volleyError) {
            Log.e(TAG, "getMensajeroItems onErrorResponse: ", volleyError);
            // No retry is scheduled once the fragment is collected or detached.
            if (mensajeroListFragment.get() == null || mensajeroListFragment.get().isDetached()) return;
            mensajeroListFragment.get().retryMensajeroItems();
        }

    }

    private static class MensajeroItemClickListener implements MensajerosAdapter.OnItemClickListener {

        MensajeroListFragment mensajeroListFragment;

        public MensajeroItemClickListener(MensajeroListFragment mensajeroListFragment) {
            this.mensajeroListFragment = mensajeroListFragment;
        }

        @Override
        public void onItemClick(int position) {
            Log.d(TAG, "onItemClick: " + position);
            mensajeroListFragment.goToChatFragment(position);
        }
    }

    // End static classes

    private void addMensajeroItems(final String newMensajeroItems) {
        Log.d(TAG, "addMensajeroItems");
        // A null reply is ignored without a retry, while a parse error schedules one.
        if (newMensajeroItems != null) {
            try {
                XMLPropertyListNoValidateConfiguration xmlPropertyListNoValidateConfiguration = new
                        XMLPropertyListNoValidateConfiguration();
                xmlPropertyListNoValidateConfiguration.load(new StringReader(newMensajeroItems));
                addMenuItemToList(xmlPropertyListNoValidateConfiguration);
            } catch (ConfigurationException e) {
                Log.e(TAG, "addMensajeroItems: ", e);
                retryMensajeroItems();
            }
        }
    }

    private void addMenuItemToList(final XMLPropertyListNoValidateConfiguration xmlPropertyListNoValidateConfiguration) {
        // Only the root's first child is read, and its value must hold the entries; with no child
        // the old list and the loading overlay stay as they were.
        if (xmlPropertyListNoValidateConfiguration.getRoot().hasChildren()) {
            final ConfigurationNode node = xmlPropertyListNoValidateConfiguration.getRoot().getChild(0);
            if (node != null) {
                // Clearing here makes each successful reload replace the list rather than append
                // to it.
                mensajeroItems.clear();
                addMensajeroItem(node);
                setupMensajeroItems();
            }
        }
    }

    private void setupMensajeroItems() {
        final FragmentActivity activity = getActivity();

        // When the fragment is not attached the list is still filled but the view is left
        // untouched.
        if (activity != null && isAdded()) {
            // A new adapter is built on every load over the same list.
            MensajerosAdapter mensajerosAdapter = new MensajerosAdapter(getActivity(), mensajeroItems);
            mensajerosAdapter.setOnItemClickListener(new MensajeroItemClickListener(this));
            mensajerosRecyclerView.setHasFixedSize(true);
            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mensajerosRecyclerView.setLayoutManager(linearLayoutManager);
            mensajerosRecyclerView.setAdapter(mensajerosAdapter);
            mensajerosRecyclerView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
            // Each resume reloads the list into the same view, which keeps its one divider.
            if (mensajerosRecyclerView.getItemDecorationCount() == 0) {
                mensajerosRecyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
            }
            mensajerosAdapter.notifyDataSetChanged();
            loadingMensajeroItems.setVisibility(View.GONE);
            // Runs after the adapter is set, so a preset customer's index refers to the list just
            // shown.
            checkOpenCustomer();
        }
    }

    public void setIdLayout(int idLayout) {
        this.idLayout = idLayout;
    }

    private void sendBroadcastViewChat(){
        Intent broadcastEvent = new Intent("Broadcast_Event");
        broadcastEvent.putExtra("Broadcast_Property", "Show_Mensajero");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcastEvent);
    }

    private void goToChatFragment(int position) {
        ChatFragment chatFragment = new ChatFragment();
        // The position comes from the adapter over mensajeroItems, so it indexes that list
        // directly.
        chatFragment.setCustomer(mensajeroItems.get(position).getCustomer());

        // CONTENT_FRAME replaces through the activity's manager with no back stack entry, while
        // FRAME_MAIN_CONTENT and MENSAJERO_CONTENT replace inside the parent fragment and add to
        // the back stack so Back returns to the list; any other id skips the transaction but still
        // shows the toast and broadcast.
        if (idLayout == LoginMensajeroFragment.CONTENT_FRAME) {
            handleContentFrameLayout(chatFragment);
        } else if (idLayout == LoginMensajeroFragment.FRAME_MAIN_CONTENT || idLayout == LoginMensajeroFragment.MENSAJERO_CONTENT) {
            handleFrameContentLayout(chatFragment);
        }

        isInChat = true;
        Toast.makeText(getContext(), mensajeroItems.get(position).getName(), Toast.LENGTH_LONG).show();
        // Announces the switch over local broadcasts with the property Show_Mensajero.
        sendBroadcastViewChat();
    }

    private void handleFrameContentLayout(ChatFragment chatFragment) {
        // Any exception from the transaction, including one from a null parent fragment, is logged
        // and not rethrown.
        try {
            getParentFragment().getChildFragmentManager().beginTransaction()
                    .replace(idLayout, chatFragment)
                    .addToBackStack(null)
                    .commit();
        } catch (Exception ex) {
            Log.e(TAG, "goToChatFragment - Error: " + ex);
        }
    }

    private void handleContentFrameLayout(ChatFragment chatFragment) {
        try {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(idLayout, chatFragment)
                    .commit();
        } catch (Exception ex) {
            Log.e(TAG, "goToChatFragment - Error: " + ex);
        }
    }

    private void addMensajeroItem(final ConfigurationNode rootNode) {
        // The value is cast to a collection whose elements are themselves property-list
        // configurations, one per entry.
        for (final Object node : (Collection<?>) rootNode.getValue()) {
            addMenuItem((XMLPropertyListNoValidateConfiguration) node);
        }
    }

    private void addMenuItem(final XMLPropertyListNoValidateConfiguration node) {
        final String component = node.getString(COMPONENT);
        // Entries with no component, or with a component other than mensajero, are skipped.
        if (component != null && !component.isEmpty()) {
            if (MENSAJERO.equals(component) && node != null) {
                getMensajeroItem(node);
            }
        }
    }

    private void getMensajeroItem(final XMLPropertyListNoValidateConfiguration node) {
        final boolean active = node.getBoolean(ACTIVE);
        // Inactive entries are dropped before construction, so each item built here carries a true
        // active flag.
        if (active) {
            final MensajeroItem mensajerosItem = new MensajeroItem(node.getString(TITLE), node.getString(DESCRIPTION),
                    node.getString(ICON), node.getString("customer"), node.getString(TRACK_ID), node.getBoolean(ACTIVE));
            // Entries that MensajeroItem.validateMensajeroItem rejects are left out too.
            if (MensajeroItem.validateMensajeroItem(mensajerosItem)) {
                mensajeroItems.add(mensajerosItem);
            }
        }
    }

    public void setOpenCustomer(String openCustomer) {
        this.openCustomer = openCustomer;
    }

    private void checkOpenCustomer(){
        // Null returns without touching the field; only a set value is consumed and cleared.
        if (openCustomer == null){
            return;
        }

        if (!openCustomer.equals("")){
            int customerIndex = -1;

            // The first entry with an equal customer wins: for customers [a, b, b] and
            // openCustomer b, index 1 opens.
            for (int i = 0; i < mensajeroItems.size(); i++) {
                if(mensajeroItems.get(i).getCustomer().equals(openCustomer)){
                    customerIndex = i;
                    break;
                }
            }

            // No match opens nothing, but the preset is still cleared below.
            if (customerIndex != -1){
                goToChatFragment(customerIndex);
            }
        }

        // Clearing makes later reloads, such as the one on the next resume, skip the search.
        openCustomer = "";
    }

}
