/*
 * Shows one program's header and its audio episodes, fetched as JSON from the audios endpoint with
 * the taxonomy uid appended, and lets the user filter them by title. setArguments and
 * onViewStateRestored both feed extractArgumentsFromBundle, and the bundle saved as CURRENT_BUNDLE
 * restores those arguments after recreation. onViewStateRestored calls init, which builds the
 * adapter, registers for player state changes and starts fetchLinks. The response listener
 * validates and appends items, while failures post FailedTask to refetch after 5 or 15 s.
 * onDestroyView unregisters the player listener and drops adapter, listeners and pending retries,
 * so each new view needs init again.
 */
package com.evnotro.cadena.ui;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralvonor.commons.support.StringResponseListener;
import com.ralvonor.commons.support.VolleyFragment;
import com.ralvonor.commons.support.VolleySingleton;
import com.ralvonor.playermanager.main.interfaces.PlayerStateListener;
import com.ralvonor.playermanager.main.support.PlayerManager;
import com.ralvonor.playermanager.main.support.PlayerState;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.evnotro.cadena.R;
import com.evnotro.cadena.adapter.AudioProgramsAdapter;
import com.evnotro.cadena.model.AudioProgramItem;
import com.evnotro.cadena.support.AudioPanelHideListener;

import java.util.ArrayList;
import java.util.HashMap;

public class AudiosProgramFragment extends VolleyFragment implements PlayerStateListener {

    private static final String TAG = AudiosProgramFragment.class.getName();
    private Context mContext;
    /**
     * Receives at most one key/value pair, split out of the search argument.
     */
    private HashMap<String, String> urlParameters;

    public static final String ARGUMENT_IMAGE = "image";
    public static final String ARGUMENT_HOST = "host";
    public static final String ARGUMENT_PROGRAM_TITLE = "title";
    public static final String ARGUMENT_HOURS = "hours";
    public static final String ARGUMENT_SEARCH_KEY = "searchKey";
    public static final String ARGUMENT_URL = "VIDEO_URL";
    public static final String ARGUMENT_IS_EMBED = "isEmbed";
    public static final String ARGUMENT_TAXONOMY_UID = "uid";
    /**
     * Key under which the whole arguments bundle is saved, so onViewStateRestored can read every
     * field again after recreation.
     */
    private static final String CURRENT_BUNDLE = "CURRENT_BUNDLE";

    private String image;
    private String host;
    private String programTitle;
    private String hours;
    private String uid;

    private AudioPanelHideListener audioPanelHideListener;
    private AudioProgramsAdapter audioProgramsAdapter;
    private RecyclerView audiosListView;
    private RelativeLayout toolbarControl;
    private LinearLayout loadingLayout;
    private boolean isEmbed;
    private TextView audiosProgramEmpty;
    private ArrayList<AudioProgramItem> audioProgramItems;
    private Handler retryHandler;
    private Runnable retryFailHandler;
    private Bundle currentArgs;
    private AudioDetailsResponseListener audiosResponseListener;
    private SearchListener searchListener;

    /**
     * The taxonomy uid is appended directly after the trailing slash, with nothing in between.
     */
    private static final String AUDIOS_AGILE = "https://www.radio.example/api/es/app/TY_EXPORT_01/audios/";

    public AudiosProgramFragment() {
        urlParameters = new HashMap<>();
        retryHandler = new Handler();
        audioProgramItems = new ArrayList<>();
        // Registering here lets stateChanged refresh the list; init registers again for each new
        // view.
        PlayerManager.getInstance(getContext()).addPlayerStateListener(AudiosProgramFragment.this);
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        // Kept so that onSaveInstanceState stores exactly this bundle for later restoration.
        currentArgs = args;
        // Fields are read at once, so they are ready when init later builds the adapter from them.
        extractArgumentsFromBundle(currentArgs);
        super.setArguments(currentArgs);
    }

    private void extractArgumentsFromBundle(Bundle argumentsBundle) {
        // argumentsBundle must be non-null; absent keys give null strings and a false isEmbed, so
        // a bundle without isEmbed makes init show the activity toolbar.
        image = argumentsBundle.getString(ARGUMENT_IMAGE);
        host = argumentsBundle.getString(ARGUMENT_HOST);
        programTitle = argumentsBundle.getString(ARGUMENT_PROGRAM_TITLE);
        hours = argumentsBundle.getString(ARGUMENT_HOURS);
        String searchKey = argumentsBundle.getString(ARGUMENT_SEARCH_KEY);
        isEmbed = argumentsBundle.getBoolean(ARGUMENT_IS_EMBED);
        uid = argumentsBundle.getString(ARGUMENT_TAXONOMY_UID);

        if (searchKey != null && !searchKey.isEmpty()) {
            // A limit of -1 keeps trailing empty parts: "q=" splits into "q" and "" and is stored
            // as q mapped to "", while "a=b=c" gives three parts and is ignored.
            String[] keys = searchKey.split("=",-1);
            if (keys.length == 2)
                urlParameters.put(keys[0], keys[1]);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Storing the original arguments bundle lets onViewStateRestored rebuild the fields after
        // the instance is recreated.
        outState.putBundle(CURRENT_BUNDLE, currentArgs);
        Log.d(TAG, "onSaveInstanceState: " + outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.d(TAG, "onViewStateRestored: " + savedInstanceState);
        if (savedInstanceState != null) {
            // After recreation the saved bundle replaces currentArgs; with no saved state, the
            // values already taken in setArguments stay in use.
            currentArgs = savedInstanceState.getBundle(CURRENT_BUNDLE);
            extractArgumentsFromBundle(currentArgs);
        }
        // init runs here, after the view exists, so every view creation, restored or fresh,
        // rebuilds the adapter and refetches the episodes.
        init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: " );
        View view = inflater.inflate(R.layout.fragment_audios_program, container, false);

        // A new retry task per view, since destroyListeners nulls the previous one; each run calls
        // fetchLinks on this fragment.
        retryFailHandler = new FailedTask(this);
        audiosListView = view.findViewById(R.id.audios_program_list);
        loadingLayout = view.findViewById(R.id.audios_program_loading);
        ImageView logoCadena = view.findViewById(R.id.logo_cadena);
        // The logo and loading text inside this layout are hidden on this screen.
        logoCadena.setVisibility(View.INVISIBLE);
        TextView cargandoContenido = view.findViewById(R.id.cargando_contenido);
        cargandoContenido.setVisibility(View.INVISIBLE);
        audiosProgramEmpty = view.findViewById(R.id.audios_program_empty);
        // Captured here for the adapter built in init, and cleared again in setNullOnDestroy.
        mContext = getContext();
        return view;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView: ");
        super.onDestroyView();
        // Any exception during teardown is logged and not rethrown, so the lifecycle call still
        // completes.
        try {
            PlayerManager.getInstance(getContext()).removePlayerStateListener(AudiosProgramFragment.this);
            audioProgramsAdapter.removePlayerManager();
            setNullOnDestroy();
        } catch (Exception e) {
            Log.d(TAG, "onDestroy: ", e);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    public void setNullOnDestroy() {
        destroyListeners();
        audioProgramItems.clear();
        audioProgramItems.clear();
        mContext = null;
    }

    private void destroyListeners() {
        // Every reference to the list view, adapter and listeners is cleared here; init recreates
        // them all for the next view.
        audiosListView.setAdapter(null);
        audiosListView.setOnTouchListener(null);
        audioPanelHideListener.setContext(null);
        audioPanelHideListener = null;
        audiosListView.clearOnScrollListeners();
        // closeRealm runs before the adapter reference is dropped, as search also does before
        // replacing the adapter.
        audioProgramsAdapter.closeRealm();
        audioProgramsAdapter.setOnItemClickListener(null);
        audioProgramsAdapter.setOnLensSearchListener(null);
        audioProgramsAdapter = null;
        audiosListView = null;
        // Removing queued callbacks and nulling the runnable stops a pending retry, and the null
        // checks in addLinks skip scheduling new ones.
        retryHandler.removeCallbacks(retryFailHandler);
        retryFailHandler = null;
        audiosResponseListener = null;
        searchListener = null;
    }

    public void init() {
        Log.d(TAG, "init");
        // Only a standalone (non-embedded) screen makes the activity toolbar visible; the host
        // activity must be a HomeActivity.
        if (!isEmbed) {
            HomeActivity homeActivity = ((HomeActivity) getActivity());
            homeActivity.getToolbarControl().setVisibility(View.VISIBLE);
        }
        audiosListView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        audiosListView.setLayoutManager(llm);
        // The adapter is built over the fragment's own list; setupAudioProgramAdapter empties it
        // and shows the loading layout until the fetch answers.
        setupAudioProgramAdapter(audioProgramItems);
        // Each view registers again, since onDestroyView unregisters the fragment.
        PlayerManager.getInstance(getContext()).addPlayerStateListener(AudiosProgramFragment.this);
        fetchLinks();
    }

    /**
     * Builds a fresh adapter over the given list with the program header fields, resets the screen
     * to its loading state and installs a new touch listener; search calls it with a filtered
     * list.
     */
    private void setupAudioProgramAdapter(ArrayList<AudioProgramItem> audioProgramItems) {
        searchListener = new SearchListener();
        audioProgramsAdapter = new AudioProgramsAdapter(mContext,
                audioProgramItems,
                R.menu.audio_program_menu,
                image,
                host,
                programTitle,
                hours,
                getString(R.string.AUDIOS_MAIN),
                true);
        audioProgramsAdapter.setOnLensSearchListener(searchListener);
        audiosListView.setAdapter(audioProgramsAdapter);
        audioProgramsAdapter.setOnItemClickListener(new AudioProgramItemClickListener());
        // Clearing happens after the adapter is attached: on init this empties the fragment's
        // list, while search passes a new empty list, so the full list it filters stays intact.
        audioProgramItems.clear();
        loadingLayout.setVisibility(View.VISIBLE);
        audiosListView.setVisibility(View.GONE);
        audiosProgramEmpty.setVisibility(View.GONE);
        audioProgramsAdapter.notifyDataSetChanged();
        audiosListView.setOverScrollMode(RecyclerView.OVER_SCROLL_ALWAYS);
        audioPanelHideListener = new AudioPanelHideListener(getContext());
        audiosListView.setOnTouchListener(audioPanelHideListener);
    }

    @Override
    public void stateChanged(PlayerState state) {
        updateUIPlayerState();
    }

    public void updateUIPlayerState() {
        audioProgramsAdapter.notifyDataSetChanged();
    }

    private void fetchLinks() {
        // For uid "abc" the request goes to AUDIOS_AGILE followed by "abc"; a null uid ends the
        // URL with the text "null".
        String url = AUDIOS_AGILE + uid;
        audiosResponseListener = new AudioDetailsResponseListener();
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                url,
                new VolleyFragment.ResponseListenerInternal(audiosResponseListener),
                new VolleyFragment.ResponseErrorListenerInternal(audiosResponseListener));
        stringRequest.setTag("VOLLEY_REQUEST");
        VolleySingleton.getInstance(getContext()).addToRequestQueue(stringRequest);
    }

    private void addLinks(String response) {
        // An empty body is treated like a network failure and retried after 5 s, but only while
        // this view's retry task still exists.
        if (response == null || response.isEmpty()) {
            if (retryHandler != null && retryFailHandler != null) {
                retryHandler.postDelayed(retryFailHandler, 5000);
            }
            return;
        }
        Gson gson = new Gson();
        try {
            AudioProgramItem[] data = gson.fromJson(response, AudioProgramItem[].class);
            // Gson returns null for whitespace-only input, which leaves the list unchanged.
            if (data != null) {
                getItems(data);
            }
        } catch (JsonSyntaxException jsonSyntaxException) {
            Log.e(TAG, "addLinks: " + jsonSyntaxException.toString());
            if (retryHandler != null && retryFailHandler != null) {
                // Malformed JSON waits 15 s, three times the delay used after failures.
                retryHandler.postDelayed(retryFailHandler, 15000);
            }
        }
    }

    private void getItems(AudioProgramItem[] data) {
        // A blank item takes position 0 ahead of the episodes, so one valid episode makes the list
        // size 2.
        audioProgramItems.add(new AudioProgramItem());
        for (AudioProgramItem audioProgramItem : data) {
            // Items failing validate are dropped; the rest get their date and hour parsed before
            // display.
            if (audioProgramItem.validate()) {
                audioProgramItem.parseDateHour();
                audioProgramItems.add(audioProgramItem);
            }
        }
        // Views are touched only while an adapter exists, that is after init and before
        // destroyListeners.
        if (audioProgramsAdapter != null) {
            audioProgramsAdapter.notifyDataSetChanged();
            loadingLayout.setVisibility(View.GONE);
            audiosListView.setVisibility(View.VISIBLE);
            updateAudioProgramItems(audioProgramItems);
        }
    }

    private void updateAudioProgramItems(ArrayList<AudioProgramItem> audioProgramItems) {
        // Size 1 means only the blank leading item, so the empty message shows and the list
        // shrinks to its content; 3 items mean 2 episodes and a full-height list.
        if (audioProgramItems.size() > 1) {
            audiosProgramEmpty.setVisibility(View.GONE);
            audiosListView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            audiosListView.setOverScrollMode(RecyclerView.OVER_SCROLL_ALWAYS);
        } else {
            audiosProgramEmpty.setVisibility(View.VISIBLE);
            audiosListView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            audiosListView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        }
    }

    private class AudioDetailsResponseListener implements StringResponseListener {
        @Override
        public void onSuccess(String response) {
            addLinks(response);
        }

        @Override
        public void onFailure(VolleyError error) {
            // Network errors use the same FailedTask as empty replies, again after 5 s.
            retryHandler.postDelayed(retryFailHandler, 5000);
        }
    }

    /**
     * A static class holding an explicit reference to the fragment; each run issues a new
     * fetchLinks request.
     */
    private static class FailedTask implements Runnable {

        private AudiosProgramFragment audiosProgramFragment;

        private FailedTask(AudiosProgramFragment audiosProgramFragment) {
            this.audiosProgramFragment = audiosProgramFragment;
        }

        @Override
        public void run() {
            audiosProgramFragment.fetchLinks();
        }
    }

    private class AudioProgramItemClickListener implements AudioProgramsAdapter.OnItemClickListener {
        @Override
        public void onItemClick(int position) {
            clickItem(position);
        }
    }

    private void clickItem(int position) {
        AudioProgramItem audioProgramItem = audioProgramItems.get(position);
        // Only items passing validate react: the activity toolbar fades to full opacity and
        // becomes visible when the animation ends.
        if (audioProgramItem != null && audioProgramItem.validate()) {
            toolbarControl = ((HomeActivity) getActivity()).getToolbarControl();
            ToolbarAnimatorListenerAdapter animatorListener = new ToolbarAnimatorListenerAdapter();
            toolbarControl.animate().alpha(1).setListener(animatorListener);
        }
    }

    private class ToolbarAnimatorListenerAdapter implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Visibility changes only after the fade completes, so during the alpha animation the
            // toolbar keeps its previous visibility.
            toolbarControl.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    private class SearchListener implements AudioProgramsAdapter.OnLensSearchListener {

        @Override
        public void onSearch(String query) {
            search(query);
        }
    }

    private void search(String keyword) {
        // An empty keyword or an unloaded list does nothing; keyword must be non-null.
        if (keyword.isEmpty() || audioProgramItems == null || audioProgramItems.isEmpty())
            return;
        ArrayList<AudioProgramItem> items = new ArrayList<>();
        // The current adapter's realm is closed before setupAudioProgramAdapter replaces that
        // adapter.
        audioProgramsAdapter.closeRealm();
        setupAudioProgramAdapter(items);
        // Items are added after the new adapter is attached, so the notifyDataSetChanged below is
        // what displays them; the blank first item keeps the layout of the full list.
        items.add(new AudioProgramItem());
        for(AudioProgramItem item : audioProgramItems) {
            // Matching is a case-insensitive substring test on the title: "news" matches "Evening
            // News", and items without a title never match.
            if (item.getTitle() != null && item.getTitle().toLowerCase().contains(keyword.toLowerCase()))
                items.add(item);
        }

        audioProgramsAdapter.notifyDataSetChanged();
        loadingLayout.setVisibility(View.GONE);
        audiosListView.setVisibility(View.VISIBLE);
        // items always holds the blank first item, so no matches gives size 1 and the empty
        // message.
        updateAudioProgramItems(items);

    }

}
