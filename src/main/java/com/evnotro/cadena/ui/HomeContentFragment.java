/*
 * Hosts a news fragment and a radios panel fragment as children and slides the content layout up
 * or down to hide or reveal that panel when local broadcasts ask for it. A receiver registered
 * with LocalBroadcastManager in onCreateView and removed in onDestroyView reads an int extra from
 * PANEL_EVENT intents. PANEL_SHOW runs showDownAnimation only while the panel layout is GONE, and
 * PANEL_HIDE runs showUpAnimation only while it is VISIBLE; each also calls the matching
 * HomeActivity animation. When the upward slide ends, a listener resets the translation, hides the
 * panel and may fade in the activity's toolbar control, whose final visibility is then set by a
 * ToolBarAnimation listener. The listeners and the receiver reach the fragment only through
 * WeakReference.
 */
package com.evnotro.cadena.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evnotro.cadena.R;
import com.evnotro.cadena.config.Component;

import java.lang.ref.WeakReference;

public class HomeContentFragment extends Fragment {

    private static final String TAG = HomeContentFragment.class.getName();
    /**
     * Values carried in the PANEL_EVENT_PROPERTY extra of a PANEL_EVENT broadcast; the receiver
     * ignores any other value.
     */
    public static final int PANEL_SHOW = 1;
    public static final int PANEL_HIDE = 2;
    public static final String PANEL_EVENT = "panel-event";
    public static final String PANEL_EVENT_PROPERTY = "panel-show-hide";
    /**
     * Compared with HomeActivity.getCurrentAudioType to decide whether the toolbar control is
     * shown or hidden.
     */
    public static final String TYPE_RADIO = "com.evnotro.cadena.services.RadioPlayerService.type.radio";
    public static final String TYPE_AUDIO = "com.evnotro.cadena.services.RadioPlayerService.type.audio";
    private static final String PACKAGE_NAME = "com.evnotro.cadena";
    private LinearLayout homeContentLayout;
    private UpAnimationListener upAnimationListener;
    private RadiosPanelFragment radiosPanelFragment;
    private ShowHidePanelReceiver panelShowHideReceiver;
    /**
     * Set from the arguments or from setInitialPageName, and passed once to a newly created
     * NewsFragment, after which it is cleared.
     */
    private String initialPageName;
    private NewsFragment newsFragment;

    private ToolBarAnimation toolBarAnimationUp;
    private ToolBarAnimation toolBarAnimationDown;

    public HomeContentFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: " + getArguments());
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so initialPageName is already set when checkOldFragment builds
        // the news fragment.
        extractArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Inflate the layout for this fragment
        View contentFragmentView = inflater.inflate(R.layout.fragment_home_content, container, false);
        homeContentLayout = contentFragmentView.findViewById(R.id.home_content_layout);
        initFragment(savedInstanceState);
        createAnimationListeners();

        // Registered after the animation listeners exist, so a broadcast arriving right away finds
        // upAnimationListener and the toolbar listeners set.
        registerReceivers();
        return contentFragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated: ");
        super.onActivityCreated(savedInstanceState);
        // A retained instance keeps its fields across configuration changes while its view is
        // destroyed and recreated.
        setRetainInstance(true);
    }

    private void createAnimationListeners() {
        upAnimationListener = new UpAnimationListener(this);
        toolBarAnimationUp = new ToolBarAnimation(this, View.VISIBLE);
        toolBarAnimationDown = new ToolBarAnimation(this, View.INVISIBLE);
    }

    private void initFragment(Bundle savedInstanceState) {
        FragmentManager fragmentManager = getChildFragmentManager();

        // The cast requires the host activity to be a HomeActivity; any other host throws
        // ClassCastException here.
        HomeActivity homeActivity = ((HomeActivity) getActivity());
        String currentAudioType = homeActivity.getCurrentAudioType();
        String currentRadioUrl = homeActivity.getCurrentRadioUrl();
        checkOldFragment(savedInstanceState, fragmentManager);

        // The toolbar shows only for a non-empty URL with type TYPE_AUDIO. For example, URL "a"
        // with TYPE_AUDIO gives VISIBLE, while a null or empty URL, or TYPE_RADIO, gives
        // INVISIBLE.
        boolean isMenuVisible = currentRadioUrl != null && !currentRadioUrl.isEmpty() && currentAudioType != null && currentAudioType.equals(TYPE_AUDIO);
        if (isMenuVisible) {
            homeActivity.getToolbarControl().setVisibility(View.VISIBLE);
        } else {
            homeActivity.getToolbarControl().setVisibility(View.INVISIBLE);
        }
    }

    private void checkOldFragment(Bundle savedInstanceState, FragmentManager fragmentManager) {
        try {
            // Null saved state means a first creation, so new children are built. Otherwise the
            // child manager has restored them, and they are found again by the same tags used in
            // replace below.
            if (savedInstanceState == null) {
                radiosPanelFragment = new RadiosPanelFragment();
                newsFragment = new NewsFragment();

                if (initialPageName != null && !initialPageName.isEmpty()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("initialPageName", initialPageName);
                    newsFragment.setArguments(bundle);
                    // Cleared so the page name is applied to only one newly created news fragment.
                    initialPageName = null;
                }


                fragmentManager.beginTransaction()
                        .replace(R.id.frame_news, newsFragment, "frame_news")
                        .replace(R.id.frame_radios_panel, radiosPanelFragment, "frame_radios_panel")
                        .commit();
                // Runs the commit at once rather than on a later main-loop pass, so the children
                // are attached before this method returns.
                fragmentManager.executePendingTransactions();
            } else {
                radiosPanelFragment = (RadiosPanelFragment) getChildFragmentManager().findFragmentByTag("frame_radios_panel");
                newsFragment = (NewsFragment) getChildFragmentManager().findFragmentByTag("frame_news");
            }
        } catch (Exception e) {
            Log.e(TAG, "checkOldFragment: ", e);
        }
    }

    @Override
    public void onDestroyView() {
        // Must run before destroyAnimationListeners, which nulls panelShowHideReceiver, the object
        // needed here to unregister.
        unregisterReceivers();
        destroyAnimationListeners();
        super.onDestroyView();
    }

    private void registerReceivers() {
        panelShowHideReceiver = new ShowHidePanelReceiver(this);

        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).registerReceiver(
                panelShowHideReceiver, new IntentFilter(PANEL_EVENT));
    }

    private void unregisterReceivers() {
        try {
            LocalBroadcastManager.getInstance(getContext().getApplicationContext())
                    .unregisterReceiver(panelShowHideReceiver);
        } catch (Exception e) {
            Log.e(TAG, "onDestroy - Error: " + e);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        this.newsFragment = null;
        this.radiosPanelFragment = null;
        this.homeContentLayout = null;
    }

    private void destroyAnimationListeners() {
        if (upAnimationListener != null) {
            upAnimationListener = null;
        }
        if (panelShowHideReceiver != null) {
            panelShowHideReceiver = null;
        }
        if (toolBarAnimationUp != null) {
            toolBarAnimationUp = null;
        }
        if (toolBarAnimationDown != null) {
            toolBarAnimationDown = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Slides the content up by the panel height, so a 200 px panel gives a translationY of -200.
     * UpAnimationListener then resets it to 0 and makes the panel GONE, so the content fills the
     * freed space without a visible jump.
     */
    private void showUpAnimation() {
        homeContentLayout
                .animate()
                .translationY(-getRadiosPanelFragment().getRadioPanelLayout().getHeight())
                .setListener(upAnimationListener);
    }

    private void showDownAnimation() {
        try {
            // With items present, the panel is made visible and the content is first moved up by
            // the panel height. The animation to 0 below then slides the content down as the panel
            // appears above it.
            if (radiosPanelFragment.hasEnvivoItems() || radiosPanelFragment.hasEnvivoRosarioItems()) {
                getRadiosPanelFragment().getRadioPanelLayout().setVisibility(View.VISIBLE);
                homeContentLayout.setTranslationY(-getRadiosPanelFragment().getRadioPanelLayout().getHeight());
            }
            HomeActivity homeActivity = (HomeActivity) getActivity();
            String currentAudioType = homeActivity.getCurrentAudioType();
            // The toolbar is faded out, and later set INVISIBLE, only when no audio type is set or
            // the type is radio.
            if (currentAudioType.isEmpty() || currentAudioType.equals(TYPE_RADIO)) {
                homeActivity.getToolbarControl().animate().alpha(0.0f).setListener(toolBarAnimationDown);
            }
            // The view's animator keeps its last listener, so passing null stops
            // UpAnimationListener from hiding the panel at the end of this downward slide.
            homeContentLayout.animate().translationY(0).setListener(null);
        } catch (Exception e) {
            Log.e(TAG, "showDownAnimation: ", e);
        }
    }

    private void extractArguments() {
        Log.d(TAG, "extractArguments: " + getArguments());
        Bundle arguments = getArguments();
        // Only a non-empty bundle sets the name; a missing key yields "", which checkOldFragment
        // treats as having no initial page.
        if (getArguments() != null && arguments.size() > 0) {
            initialPageName = arguments.getString("initialPageName", "");
        }
    }

    public NewsFragment getNewsFragment() {
        return newsFragment;
    }

    public RadiosPanelFragment getRadiosPanelFragment() {
        return radiosPanelFragment;
    }

    public boolean onBackPressed() {
        // Returns true only when a news fragment exists and reports that it handled the back
        // press.
        return newsFragment != null && newsFragment.onBackPressed();
    }

    public void setInitialPageName(String initialPageName) {
        Log.d(TAG, "setInitialPageName: " + initialPageName);
        this.initialPageName = initialPageName;
    }

    public void goToAudios() {
        Log.d(TAG, "goToAudios");
        // The tab position is the index of the audios component's package name in the news
        // fragment's tab list.
        int audiosPosition = newsFragment.getTabsFragments().indexOf(Component.audios.getPackageName());
        newsFragment.getPager().setCurrentItem(audiosPosition);
    }

    public void goToVideos(String videoKey) {
        Log.d(TAG, "goToVideos");
        newsFragment.goToVideos(videoKey);
    }


    public boolean isListRadiosPanelVisible() {
        return getRadiosPanelFragment().getRadioPanelLayout().getVisibility() == View.VISIBLE;
    }

    public void goToHome() {
        Log.d(TAG, "goToHome");
        newsFragment.goHome();
    }


    private static class UpAnimationListener extends AnimatorListenerAdapter {

        private WeakReference<HomeContentFragment> homeContentFragment;

        UpAnimationListener(HomeContentFragment homeContentFragment) {
            this.homeContentFragment = new WeakReference<>(homeContentFragment);
        }

        /**
         * Resets the translation once the panel is gone and fades the toolbar in when the audio
         * type is empty or audio. If the fragment has been collected, get() returns null and the
         * resulting exception is only logged.
         */
        @Override
        public void onAnimationEnd(Animator animation) {
            try {

                homeContentFragment.get().homeContentLayout.setTranslationY(0);
                homeContentFragment.get().getRadiosPanelFragment().getRadioPanelLayout().setVisibility(View.GONE);
                HomeActivity homeActivity = (HomeActivity) homeContentFragment.get().getActivity();
                String currentAudioType = homeActivity.getCurrentAudioType();
                // Unlike showDownAnimation, a null audio type here skips the fade-in instead of
                // being treated as empty.
                if ((currentAudioType != null && currentAudioType.isEmpty()) || TYPE_AUDIO.equals(currentAudioType)) {
                    homeActivity.getToolbarControl().animate().alpha(1.0f).setListener(homeContentFragment.get().toolBarAnimationUp);
                }

            } catch (Exception e) {
                Log.e(TAG, "onAnimationEnd: ", e);
            }
        }
    }

    private static class ToolBarAnimation extends AnimatorListenerAdapter {

        private WeakReference<HomeContentFragment> homeContentFragment;
        private int visibility;

        ToolBarAnimation(HomeContentFragment homeContentFragment, int visibility) {
            this.homeContentFragment = new WeakReference<>(homeContentFragment);
            // The instance built for the upward slide applies VISIBLE, and the one built for the
            // downward slide applies INVISIBLE, once the alpha animation ends.
            this.visibility = visibility;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            try {
                HomeActivity homeActivity = (HomeActivity) homeContentFragment.get().getActivity();
                homeActivity.getToolbarControl().setVisibility(visibility);
            } catch (Exception e) {
                Log.e(TAG, "onAnimationEnd: ", e);
            }
        }
    }

    public static class ShowHidePanelReceiver extends BroadcastReceiver {

        private WeakReference<HomeContentFragment> homeContentFragment;

        ShowHidePanelReceiver(HomeContentFragment homeContentFragment) {
            this.homeContentFragment = new WeakReference<>(homeContentFragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields 0, which matches neither case, so the broadcast is ignored.
            int action = intent.getIntExtra(PANEL_EVENT_PROPERTY, 0);
            switch (action) {
                case PANEL_SHOW:
                    // Checking the current visibility keeps a repeated broadcast from replaying an
                    // animation for a panel already in that state.
                    if (homeContentFragment.get().getRadiosPanelFragment().getRadioPanelLayout().getVisibility() == View.GONE) {
                        homeContentFragment.get().showDownAnimation();
                        ((HomeActivity) homeContentFragment.get().getActivity()).showDownAnimation();
                    }
                    break;
                case PANEL_HIDE:
                    if (homeContentFragment.get().getRadiosPanelFragment().getRadioPanelLayout().getVisibility() == View.VISIBLE) {
                        homeContentFragment.get().showUpAnimation();
                        ((HomeActivity) homeContentFragment.get().getActivity()).showUpAnimation();
                    }
                    break;
            }
        }
    }
}
