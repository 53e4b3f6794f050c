/*
 * Shows one radio station's details, loaded as an XML property list from the URL in its arguments,
 * and lets the user start or stop that station through the shared player. On view creation it
 * binds views, builds its retry runnables, queues a tagged Volley GET and arms a 2-second timer
 * that requests again until a parsed response cancels it; a failed request reschedules after 5
 * seconds instead. A parsed response fills radioInfo, which then drives the header texts, image,
 * button area and audio list. Player-state callbacks keep the play icon and buffering spinner in
 * step with whichever source is playing.
 */
package com.evnotro.cadena.ui;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralvonor.commons.support.ResponseErrorListener;
import com.ralvonor.commons.support.ResponseListener;
import com.ralvonor.commons.support.StringResponseListener;
import com.ralvonor.commons.support.VolleySingleton;
import com.ralvonor.commons.utils.XMLPropertyListNoValidateConfiguration;
import com.ralvonor.playermanager.main.interfaces.PlayerStateListener;
import com.ralvonor.playermanager.main.support.PlayerItem;
import com.ralvonor.playermanager.main.support.PlayerManager;
import com.ralvonor.playermanager.main.support.PlayerState;
import com.evnotro.cadena.R;
import com.evnotro.cadena.RadioInfoActivity;
import com.evnotro.cadena.adapter.RadioInfoAudiosAdapter;
import com.evnotro.cadena.adapter.RadioInfoButtonsAdapter;
import com.evnotro.cadena.model.RadioInfo;
import com.evnotro.cadena.model.RadioInfoAudio;
import com.evnotro.cadena.model.RadioInfoButton;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.configuration.tree.ConfigurationNode;

/**
 * Create it through newInstance, since onCreate reads the URL only from the arguments bundle.
 */
public class RadioInfoFragment extends Fragment implements View.OnClickListener, PlayerStateListener {

    /**
     * Also used as the Volley request tag, so onDestroy can cancel this fragment's requests in one
     * call.
     */
    private static final String TAG = RadioInfoFragment.class.getName();

    // End points
    private String radioInfoUrl;

    private ProgressBar buffering;

    /**
     * Null until the first response is parsed, and replaced as a whole on each later one; the
     * player-state handlers check it for null before use.
     */
    private RadioInfo radioInfo;

    /**
     * Root view kept from setupUI so the button views can be looked up later, when a response
     * arrives.
     */
    private View view;

    // Views
    private TextView titleRadio;
    private TextView descriptionRadio;
    private TextView nombreCadena;

    private TextView radioText;
    private NestedScrollView radioTextScrollView;
    private ImageView radioItemImage;

    private LinearLayout loadingRadioInfo;
    private LinearLayout layoutListButtons;
    private LinearLayout layoutTwoButtons;
    private TextView buttonTitleOne;
    private TextView buttonTitleTwo;
    private LinearLayout radioInfoLayout;
    private LinearLayout radioInfoSection;

    private ImageView playStopButton;

    private RecyclerView radioInfoButtonsRecyclerView;
    private RecyclerView radioInfoAudiosRecyclerView;

    private RadioInfoAudiosAdapter radioInfoAudiosAdapter;
    private RadioInfoButtonsAdapter radioInfoButtonsAdapter;

    // Tasks
    private Handler updateRadioInfoHandler = new Handler();
    /**
     * The three runnables hold the fragment weakly and are posted on updateRadioInfoHandler;
     * cancelAllTasks removes all of them.
     */
    private UpdateRadioInfoTask updateRadioInfoTask;
    private UpdateRadioInfoFailedTask updateRadioInfoFailedTask;
    private FirstTimeUpdateRadioInfoFailedTask firstTimeUpdateRadioInfoFailedTask;


    public RadioInfoFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the URL under the same key onCreate reads back, so newInstance(url) followed by
     * attaching gives radioInfoUrl == url.
     */
    public static RadioInfoFragment newInstance(String radioInfoUrl) {
        RadioInfoFragment fragment = new RadioInfoFragment();
        Bundle args = new Bundle();
        args.putString("KEY_RADIO_INFO_URL", radioInfoUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            radioInfoUrl = getArguments().getString("KEY_RADIO_INFO_URL");
        }
    }

    /**
     * Removes pending retries and cancels requests in flight, so none run after the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        cancelAllTasks();
        VolleySingleton.getInstance(getContext()).cancellAllRequestByTag(TAG);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_radio_info, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The audio adapter holds its own receivers, so they are released with the view it draws
        // into; the null check covers a view that never reached setupUI.
        if (radioInfoAudiosAdapter != null)
            radioInfoAudiosAdapter.unregisterReceivers();
        // Stops player callbacks from reaching views that no longer exist.
        unregisterReceivers();
    }


    private void registerReceivers() {
        PlayerManager.getInstance(getContext()).addPlayerStateListener(this);
    }

    public void unregisterReceivers() {
        PlayerManager.getInstance(getContext()).removePlayerStateListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: views must exist before getRadioInfo shows the loader, and the runnables
        // must exist before it arms the retry timer, or handleGetRadioInfoFirstTimeFailed only
        // logs an error.
        setupUI(view);
        initRadioInfoTasks();
        getRadioInfo();
        // Registered last, so the first state callback finds the views already bound.
        registerReceivers();
    }

    private void setupUI(View view) {
        radioInfoLayout = view.findViewById(R.id.radio_info_layout);
        radioInfoLayout.setOnClickListener(this);
        playStopButton = view.findViewById(R.id.play_stop_button);
        buffering = view.findViewById(R.id.item_buffering);
        titleRadio = view.findViewById(R.id.title_radio);
        descriptionRadio = view.findViewById(R.id.description_radio);
        nombreCadena = view.findViewById(R.id.nombre_cadena);
        radioItemImage = view.findViewById(R.id.radio_item_image);
        radioTextScrollView = view.findViewById(R.id.radio_text_scroll_view);
        radioText = view.findViewById(R.id.radio_text);
        loadingRadioInfo = view.findViewById(R.id.loading_radio_info);
        this.view = view;
        initRadioInfoAudios(view);
        initRadioInfoAudiosAdapter();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.radio_info_layout) {
            // Toggles playback: if the player is already playing this station's URL it stops; if
            // it is playing another source or is idle, this station replaces it. Any exception,
            // including radioInfo still being null before the first response, is logged and the
            // click has no effect.
            try {

                PlayerManager playerManager = PlayerManager.getInstance(getContext());

                if (playerManager.getState() == PlayerState.playing) {
                    // Beware: comparing strings
                    if (playerManager.getCurrentSource().equals(radioInfo.getRadio().getAudioUrl())) {
                        playerManager.stop();
                    } else {
                        playRadio();
                    }

                } else {
                    playRadio();
                }

            } catch (Exception e) {
                Log.e(TAG, "playAudio: ", e);
            }
        } else if (v.getId() == R.id.button_title_one) {
            touchInfoButton(0); // First button
        } else if (v.getId() == R.id.button_title_two) {
            touchInfoButton(1); // Second Button
        }
    }


    private void touchInfoButton(int buttonPosition) {
        // Positions 0 and 1 match the two fixed title views set up in initRadioInfoButtonsAdapter,
        // which attaches a listener to the second one only when there are two entries.
        RadioInfoButton radioInfoButton = radioInfo.getButtons().get(buttonPosition);
        // Dispatches on the button's component string; any other value does nothing.
        if (radioInfoButton.getComponent().equals("webview")) {
            openWebView(radioInfoButton);
        } else if (radioInfoButton.getComponent().equals("mensajero")) {
            openMensajero(radioInfoButton);
        }
    }

    private void playRadio() {
        RadioInfoAudio radio = radioInfo.getRadio();
        PlayerManager playerManager = PlayerManager.getInstance(getContext());
        // Only the title and the stream URL are filled; the other four arguments are empty
        // strings.
        playerManager.play(new PlayerItem(radio.getTitleAudio(), "","" ,"","",radio.getAudioUrl()));
    }

    private void getRadioInfo() {

        loadingRadioInfo.setVisibility(View.VISIBLE);

        RadioInfoResponseListener radioInfoResponseListener = new RadioInfoResponseListener(this);

        // Success and error both go through one weakly held listener, so a response that arrives
        // after the fragment is gone is dropped.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, radioInfoUrl, new ResponseListener(radioInfoResponseListener), new ResponseErrorListener(radioInfoResponseListener));

        stringRequest.setTag(TAG);
        VolleySingleton.getInstance(getContext()).addToRequestQueue(stringRequest);

        // Armed right after queuing. If no parsed response has cancelled it within 2 seconds, the
        // first-time task requests again, which re-arms this timer, so requests repeat every 2
        // seconds until one parses.
        handleGetRadioInfoFirstTimeFailed();
    }

    private void handleGetRadioInfoFirstTimeFailed() {
        // Every pending runnable is removed before posting, so at most one retry is ever queued.
        if (updateRadioInfoHandler != null
                && firstTimeUpdateRadioInfoFailedTask != null) {
            cancelAllTasks();
            loadingRadioInfo.setVisibility(View.VISIBLE);
            updateRadioInfoHandler.postDelayed(firstTimeUpdateRadioInfoFailedTask, 2000);
        } else
            Log.e(TAG, "handleGetRadioInfoFirstTimeFailed - Fail!");
    }

    private void initRadioInfoTasks() {
        // Replaces the field's initial Handler; a no-argument Handler binds to the looper of the
        // calling thread, here the one running onViewCreated, so posted tasks run there.
        updateRadioInfoHandler = new Handler();
        updateRadioInfoTask = new UpdateRadioInfoTask(this);
        updateRadioInfoFailedTask = new UpdateRadioInfoFailedTask(this);
        firstTimeUpdateRadioInfoFailedTask = new FirstTimeUpdateRadioInfoFailedTask(this);
    }

    /**
     * Removes every queued runnable of the three kinds. The null checks let it run before
     * initRadioInfoTasks, for example from onDestroy when no view was ever created.
     */
    private void cancelAllTasks() {
        if (updateRadioInfoHandler != null && updateRadioInfoTask != null)
            updateRadioInfoHandler.removeCallbacks(updateRadioInfoTask);
        if (updateRadioInfoHandler != null && updateRadioInfoFailedTask != null)
            updateRadioInfoHandler.removeCallbacks(updateRadioInfoFailedTask);
        if (updateRadioInfoHandler != null && firstTimeUpdateRadioInfoFailedTask != null)
            updateRadioInfoHandler.removeCallbacks(firstTimeUpdateRadioInfoFailedTask);
    }

    private void handleRadioInfoResponse(String response) {
        // A null body leaves the screen as it is, and the pending 2-second timer still fires and
        // retries.
        if (response != null) {
            try {
                XMLPropertyListNoValidateConfiguration xmlPropertyListNoValidateConfiguration = new XMLPropertyListNoValidateConfiguration();

                xmlPropertyListNoValidateConfiguration.load(new StringReader(response));

                // Fields are read by child position in the root, not by key: 0 title, 1 subtitle,
                // 2 description, 3 stream URL, 4 image, 5 text. A missing child or a non-string
                // value throws, and the outer catch schedules the 5-second retry.
                String titleAudio = (String) xmlPropertyListNoValidateConfiguration.getRoot().getChild(0).getValue();
                String subtitleAudio = (String) xmlPropertyListNoValidateConfiguration.getRoot().getChild(1).getValue();
                String descriptionAudio = (String) xmlPropertyListNoValidateConfiguration.getRoot().getChild(2).getValue();
                String audioUrl = (String) xmlPropertyListNoValidateConfiguration.getRoot().getChild(3).getValue();
                String img = (String) xmlPropertyListNoValidateConfiguration.getRoot().getChild(4).getValue();
                String text = (String) xmlPropertyListNoValidateConfiguration.getRoot().getChild(5).getValue();


                // The constructor takes the image before the URL, the reverse of the order in
                // which they were read.
                RadioInfoAudio audio = new RadioInfoAudio(titleAudio, subtitleAudio, img, audioUrl);
                audio.setDescriptionAudio(descriptionAudio);

                radioInfo = new RadioInfo(audio, text);

                ArrayList<RadioInfoButton> buttons = new ArrayList<>();

                // Buttons at position 6 are optional: any failure here is logged and leaves the
                // list empty, so the screen still loads.
                try {
                    ConfigurationNode buttonsTag = xmlPropertyListNoValidateConfiguration.getRoot().getChild(6);
                    buttons = getRadioInfoButtons(buttonsTag);
                } catch (Exception ex) {
                    Log.e(TAG, "handleRadioInfoResponse: ", ex);
                }

                radioInfo.setButtons(buttons);


                ArrayList<RadioInfoAudio> audios = new ArrayList<>();
                // Audios at position 7 are optional in the same way.
                try {
                    ConfigurationNode audiosTag = xmlPropertyListNoValidateConfiguration.getRoot().getChild(7);
                    audios = getRadioInfoAudios(audiosTag);
                } catch (Exception ex) {
                    Log.e(TAG, "handleRadioInfoResponse: ", ex);
                }

                radioInfo.setAudios(audios);

                // Views are filled before the timers are cancelled; if filling throws, the catch
                // below schedules a retry instead.
                updateRadioInfoData();
                // Removes the 2-second timer armed by getRadioInfo, which ends the retry loop.
                cancelAllTasks();
            } catch (Exception exception) {
                handleGetRadioInfoFailed();
            }
        }
    }

    private ArrayList<RadioInfoButton> getRadioInfoButtons(ConfigurationNode buttonsTag) throws NullPointerException {
        // The node's value is taken as a collection of sub-configurations. A null value makes the
        // loop throw NullPointerException, and an element of another type makes the cast throw
        // ClassCastException; the caller catches both.
        Collection collection = (Collection) buttonsTag.getValue();
        ArrayList<RadioInfoButton> items = new ArrayList<>();
        for (Object object : collection) {
            RadioInfoButton item = new RadioInfoButton((XMLPropertyListNoValidateConfiguration) object);
            items.add(item);
        }
        return items;
    }

    private ArrayList<RadioInfoAudio> getRadioInfoAudios(ConfigurationNode audiosTag) throws NullPointerException {
        // Same shape as getRadioInfoButtons, building one audio item per sub-configuration.
        Collection collection = (Collection) audiosTag.getValue();
        ArrayList<RadioInfoAudio> items = new ArrayList<>();
        for (Object object : collection) {
            RadioInfoAudio item = new RadioInfoAudio((XMLPropertyListNoValidateConfiguration) object);
            items.add(item);
        }
        return items;
    }

    private void handleGetRadioInfoFailed() {
        if (updateRadioInfoHandler != null
                && updateRadioInfoFailedTask != null) {
            cancelAllTasks();
            loadingRadioInfo.setVisibility(View.VISIBLE);
            // A failed request waits 5 seconds, longer than the first-time timer, and the retry
            // then re-arms the 2-second timer through getRadioInfo.
            updateRadioInfoHandler.postDelayed(updateRadioInfoFailedTask, 5000);
        } else
            Log.e(TAG, "handleGetRadioItemsFailed - Fail!");
    }


    private void updateRadioInfoData() {
        // Button views are looked up on each response from the stored root view, because setupUI
        // binds only the other views.
        initRadioInfoButtons(view);
        initRadioInfoButtonsAdapter();

        RadioInfoActivity ria = (RadioInfoActivity) getActivity();
        if (ria != null) {
            ria.setTitle(radioInfo.getRadio().getTitleAudio());
        }

        String radioTitle = radioInfo.getRadio().getTitleAudio();
        titleRadio.setText(radioTitle);
        // An empty string hides the view. A null title would throw here and be caught in
        // handleRadioInfoResponse, which starts the 5-second retry.
        titleRadio.setVisibility(radioTitle.equals("") ? View.GONE : View.VISIBLE);

        String radioDescription = radioInfo.getRadio().getSubtitleAudio();
        descriptionRadio.setText(radioDescription);
        descriptionRadio.setVisibility(radioDescription.equals("") ? View.GONE : View.VISIBLE);

        String nombre = radioInfo.getRadio().getDescriptionAudio();
        nombreCadena.setText(nombre);
        nombreCadena.setVisibility(nombre.equals("") ? View.GONE : View.VISIBLE);

        String imagePath = radioInfo.getRadio().getImg();

        Glide.with(this)
                .load(imagePath)
                .apply(new RequestOptions().
                        placeholder(R.drawable.radio_panel_placeholder))
                .into(radioItemImage);

        radioTextScrollView.setVisibility(radioInfo.getRadioText().isEmpty() ? View.GONE : View.VISIBLE);

        radioText.setText(radioInfo.getRadioText());
        // The list sections are refreshed after the fixed views, and each hides itself when its
        // list is empty.
        notifyRadioInfoButtonsChanged();
        notifyRadioInfoAudiosChanged();

        PlayerManager playerManager = PlayerManager.getInstance(getContext());
        // Applies the player's current state at once, so the icon is right even if no state change
        // follows the load.
        stateChanged(playerManager.getState());

        loadingRadioInfo.setVisibility(View.GONE);
    }

    private void initRadioInfoButtons(View view) {
        // Radiointobutton buttons list
        layoutListButtons = view.findViewById(R.id.layout_list_buttons);
        radioInfoButtonsRecyclerView = view.findViewById(R.id.radio_info_buttons_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        radioInfoButtonsRecyclerView.setLayoutManager(layoutManager);

        // Radiointobutton two buttons
        layoutTwoButtons = view.findViewById(R.id.layout_two_buttons);
        buttonTitleOne = view.findViewById(R.id.button_title_one);
        buttonTitleTwo = view.findViewById(R.id.button_title_two);
    }

    private void initRadioInfoButtonsAdapter() {
        // Three layouts by count: with no buttons nothing is set up here, one or two use the fixed
        // title views, and three or more use the horizontal list. For example, with two buttons
        // both titles are set and clicks route to touchInfoButton(0) and touchInfoButton(1).
        if (radioInfo.getButtons().isEmpty())
            return;

        if (radioInfo.getButtons().size() < 3) {
            layoutTwoButtons.setVisibility(View.VISIBLE);
            buttonTitleOne.setVisibility(View.VISIBLE);
            buttonTitleTwo.setVisibility(View.VISIBLE);

            if (radioInfo.getButtons().size() == 1) {
                buttonTitleTwo.setVisibility(View.GONE);

                buttonTitleOne.setText(radioInfo.getButtons().get(0).getTitle());
                buttonTitleOne.setOnClickListener(this);
            } else {
                buttonTitleOne.setText(radioInfo.getButtons().get(0).getTitle());
                buttonTitleTwo.setText(radioInfo.getButtons().get(1).getTitle());

                buttonTitleOne.setOnClickListener(this);
                buttonTitleTwo.setOnClickListener(this);
            }
        } else {
            layoutTwoButtons.setVisibility(View.GONE);
            // The adapter receives only this fragment; its data is supplied later by
            // notifyRadioInfoButtonsChanged.
            radioInfoButtonsAdapter = new RadioInfoButtonsAdapter(this);
            radioInfoButtonsRecyclerView.setAdapter(radioInfoButtonsAdapter);
        }
    }

    private void notifyRadioInfoButtonsChanged() {
        // Hides the list when there is no adapter or at most two buttons, matching the
        // fixed-button case: a size of 2 hides it and a size of 3 shows it.
        if (radioInfoButtonsAdapter == null || radioInfo == null || radioInfo.getButtons().size() <= 2) {
            layoutListButtons.setVisibility(View.GONE);
            return;
        }

        radioInfoButtonsAdapter.setButtons(radioInfo.getButtons());
        radioInfoButtonsAdapter.notifyDataSetChanged();
        layoutListButtons.setVisibility(View.VISIBLE);
    }
    private void initRadioInfoAudios(View view) {
        // Audios list
        radioInfoAudiosRecyclerView = view.findViewById(R.id.radio_info_audios_recycler_view);
        radioInfoSection = view.findViewById(R.id.radio_info_section);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        radioInfoAudiosRecyclerView.setLayoutManager(layoutManager);
        // Turns off nested scrolling so this list does not run its own nested scroll and the
        // enclosing scrolling parent handles the gesture.
        radioInfoAudiosRecyclerView.setNestedScrollingEnabled(false);
    }

    private void initRadioInfoAudiosAdapter() {
        // Created once per view, before any data arrives, so onDestroyView can release its
        // receivers whenever setupUI has run.
        radioInfoAudiosAdapter = new RadioInfoAudiosAdapter(this);
        radioInfoAudiosRecyclerView.setAdapter(radioInfoAudiosAdapter);
    }


    private void notifyRadioInfoAudiosChanged() {
        // The whole section is hidden when no audios were parsed.
        if (radioInfoAudiosAdapter == null || radioInfo == null || radioInfo.getAudios().isEmpty()) {
            radioInfoSection.setVisibility(View.GONE);
            return;
        }

        radioInfoSection.setVisibility(View.VISIBLE);
        radioInfoAudiosAdapter.setAudios(radioInfo.getAudios());
        radioInfoAudiosAdapter.notifyDataSetChanged();
        radioInfoAudiosRecyclerView.setVisibility(View.VISIBLE);
    }

    private static class RadioInfoResponseListener implements StringResponseListener {
        /**
         * Held weakly so a queued request does not keep a destroyed fragment in memory; once the
         * fragment has been collected, callbacks do nothing.
         */
        private final WeakReference<RadioInfoFragment> radioInfoFragment;

        RadioInfoResponseListener(RadioInfoFragment radioInfoFragment) {
            this.radioInfoFragment = new WeakReference<>(radioInfoFragment);
        }

        @Override
        public void onSuccess(String response) {
            if (radioInfoFragment.get() != null)
                radioInfoFragment.get().handleRadioInfoResponse(response);
        }

        @Override
        public void onFailure(VolleyError error) {
            if (radioInfoFragment.get() != null)
                radioInfoFragment.get().handleGetRadioInfoFailed();
        }
    }

    private static class UpdateRadioInfoTask implements Runnable {

        private final WeakReference<RadioInfoFragment> radioInfoFragment;

        UpdateRadioInfoTask(RadioInfoFragment fragment) {
            radioInfoFragment = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            // Runs getRadioInfo only if the fragment can still be reached.
            if (radioInfoFragment.get() != null)
                radioInfoFragment.get().getRadioInfo();
        }
    }

    private static class UpdateRadioInfoFailedTask implements Runnable {

        private final WeakReference<RadioInfoFragment> radioInfoFragment;

        UpdateRadioInfoFailedTask(RadioInfoFragment fragment) {
            radioInfoFragment = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            // Calling getRadioInfo also clears pending tasks and re-arms the 2-second timer.
            if (radioInfoFragment.get() != null)
                radioInfoFragment.get().getRadioInfo();
        }
    }

    private static class FirstTimeUpdateRadioInfoFailedTask implements Runnable {

        private final WeakReference<RadioInfoFragment> radioInfoFragment;

        FirstTimeUpdateRadioInfoFailedTask(RadioInfoFragment fragment) {
            radioInfoFragment = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            if (radioInfoFragment.get() != null) {
                radioInfoFragment.get().cancelAllTasks();
                // Requests again and, through getRadioInfo, posts this task once more for another
                // 2 seconds.
                radioInfoFragment.get().getRadioInfo();
            }
        }
    }

    public void openWebView(RadioInfoButton radioItem) {
        // The host is cast to RadioInfoActivity; when the fragment is detached, getActivity is
        // null and navigation is skipped.
        RadioInfoActivity radioInfoActivity = (RadioInfoActivity) getActivity();
        if (radioInfoActivity != null)
            radioInfoActivity.navigateToWebView(radioItem);
    }

    public void openMensajero(RadioInfoButton radioItem) {
        RadioInfoActivity radioInfoActivity = (RadioInfoActivity) getActivity();
        if (radioInfoActivity != null)
            radioInfoActivity.openMensajero(radioItem);
    }

    @Override
    public void stateChanged(PlayerState state) {
        PlayerManager playerManager = PlayerManager.getInstance(getContext());

        if (playerManager.isPaused()) {
            // si el player esta en estado 'paused', no es necesario actualizar el estado de la UI
            return;
        }

        String currentSource = playerManager.getCurrentSource();

        // Any state other than playing, buffering or paused gets the stopped look.
        switch (state) {
            case playing:
                handleStatePlaying(currentSource);
                break;
            case buffering:
                handleStateBuffering(currentSource);
                break;
            case paused:
                break;
            default:
                handleStateStopped();
                break;
        }
    }

    /**
     * Shows the spinner only when the buffering source is this station's URL; buffering of any
     * other source gives the live icon, as if stopped.
     */
    private void handleStateBuffering(String currentSource) {
        // Chequear si el player fue iniciado para este audio.
        if(radioInfo != null && radioInfo.getRadio() != null
                && radioInfo.getRadio().getAudioUrl().equals(currentSource)) {
            buffering.setVisibility(View.VISIBLE);
            playStopButton.setVisibility(View.GONE);
        } else {
            handleStateStopped();
        }
    }

    /**
     * Shows the pause icon only when this station is the playing source; another playing source
     * gives the live icon. Before radioInfo is loaded it returns without changing anything.
     */
    private void handleStatePlaying(String currentSource) {

        if(radioInfo == null){
            return;
        }

        if(radioInfo.getRadio() == null){
            return;
        }

        if(radioInfo.getRadio().getAudioUrl().equals(currentSource)) {
            buffering.setVisibility(View.GONE);
            playStopButton.setVisibility(View.VISIBLE);
            playStopButton.setImageResource(R.mipmap.pausa_ico);
        } else {
            handleStateStopped();
        }
    }

    /**
     * Idle look: the spinner is hidden and the live icon is shown as the play control.
     */
    private void handleStateStopped(){
        buffering.setVisibility(View.GONE);
        playStopButton.setVisibility(View.VISIBLE);
        playStopButton.setImageResource(R.mipmap.envivo_ico);
    }

}
