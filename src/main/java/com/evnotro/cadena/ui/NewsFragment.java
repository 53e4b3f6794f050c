/*
 * Loads the news section list over HTTP with Volley, parses it as an XML property list and turns
 * each complete entry into a tab of a swipeable pager under a sliding tab strip. Polling runs
 * through updateInfoHandler and UpdateInfoTask: onResume posts the task and the task calls
 * initSections. The response then flows through SectionsResponseListener into addTabsData,
 * getTabsData and getSections, which replace the tab lists only when titles or links changed. A
 * change rebuilds the pager in initTabs, jumps once to a requested initial page and schedules the
 * next poll, while failures show an error panel and retry sooner. onPause stops polling, and
 * onDestroy detaches listeners, cancels requests and drops view references.
 */
package com.evnotro.cadena.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralvonor.commons.support.StringResponseListener;
import com.ralvonor.commons.support.VolleyFragment;
import com.ralvonor.commons.support.VolleySingleton;
import com.ralvonor.commons.utils.AnalyticsHelper;
import com.ralvonor.commons.utils.XMLPropertyListNoValidateConfiguration;
import com.ralvonor.playermanager.main.support.PlayerManager;
import com.evnotro.cadena.R;
import com.evnotro.cadena.config.Component;
import com.evnotro.cadena.support.OnSelectedTabClickListener;
import com.evnotro.cadena.support.SecureViewPager;
import com.evnotro.cadena.support.SlidingTabLayout;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.tree.ConfigurationNode;

public class NewsFragment extends VolleyFragment {

    private static final String TAG = "com.evnotro.cadena.ui.NewsFragment";

    private static final String URL_SECTIONS = "https://static.media-station.example/app/secciones_2018.asp";

    private static final String DOT = ".";
    private ViewPagerAdapter pagerAdapter;

    private List<String> tabsTitles;
    private List<String> tabsURL;
    private List<String> tabsFragments;

    private SlidingTabLayout tabs;

    private SecureViewPager pager;
    private LinearLayout errorTabsLayout;
    private RelativeLayout tabsLayout;

    /**
     * One handler serves every poll, and every scheduling call posts the same updateInfoTabsTask,
     * so a single removeCallbacks cancels whatever poll is pending.
     */
    private Handler updateInfoHandler = new Handler();
    private UpdateInfoTask updateInfoTabsTask;

    private SectionsResponseListener sectionsResponseListener;
    private TabsChangeListener tabsChangeListener;
    private TabSelectedTabClickListener onSelectedTabClickListener;

    /**
     * Title of the tab to open first, read from the "initialPageName" argument.
     */
    private String initialPageName;
    /**
     * Never reset, so the initial page is applied at most once per fragment instance, even when
     * later polls rebuild the tabs.
     */
    private boolean didRedirectInitialPage = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);

        // An adapter kept from an earlier pass has its cached tabs cleared before the arguments
        // are read again.
        if (pagerAdapter != null) {

            pagerAdapter.clearCache();
        }

        extractArguments();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView: ");

        final View view = inflater.inflate(R.layout.fragment_news, container, false);

        errorTabsLayout = view.findViewById(R.id.errorTabsLayout);
        tabsLayout = view.findViewById(R.id.tabsLayout);

        // Each new view starts with empty lists, so the next response holding any valid section
        // differs from them and makes initTabs build the tabs.
        tabsTitles = new ArrayList<>();
        tabsURL = new ArrayList<>();

        // The task keeps a reference to this fragment until destroyObjects clears it.
        updateInfoTabsTask = new UpdateInfoTask(this);

        return view;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");

        if (tabs != null) {
            tabs.deleteOnSelectedTabClickListener();
        }

        if (pagerAdapter != null) {

            pagerAdapter.clearCache();
        }

        if (pager != null) {

            pager.removeAllViews();
        }

        if (tabsLayout != null) {

            tabsLayout.removeAllViews();
        }

        // Listeners are torn down first because destroyListeners still reads pager, which
        // destroyObjects then sets to null.
        destroyListeners();
        destroyObjects();

        super.onDestroy();
    }

    private void destroyObjects() {
        try {
            pagerAdapter = null;
            pager = null;
            tabsLayout = null;
            // Removing the pending task and clearing its fragment means a run that still fires
            // finds null and does nothing.
            this.updateInfoHandler.removeCallbacks(updateInfoTabsTask);
            updateInfoTabsTask.setNewsFragment(null);
        } catch (Exception e) {
            Log.e(TAG, "destroyObjects: ", e);
        }
    }

    private void destroyListeners() {
        try {
            if (pager != null) {
                pager.addOnPageChangeListener(null);
            }

            if (tabsChangeListener != null) {

                tabsChangeListener.destroyTabsChangeListener();
            }

            if (onSelectedTabClickListener != null) {

                onSelectedTabClickListener.destroyTabSelectedTabClickListener();
            }

            // Drops the listener references, then cancels every queued request tagged
            // VOLLEY_REQUEST, the tag initSections sets, so no response comes back after
            // destruction.
            tabsChangeListener = null;
            onSelectedTabClickListener = null;
            sectionsResponseListener = null;

            //Cancell request
            VolleySingleton.getInstance(getContext()).cancellAllRequestByTag("VOLLEY_REQUEST");
        } catch (Exception e) {
            Log.e(TAG, "destroyListeners: ", e);
        }
    }

    private void initSections() {

        Log.d(TAG, "initSections");

        // A new listener for each request; its onSuccess and onFailure drive the rest of the poll
        // cycle.
        sectionsResponseListener = new SectionsResponseListener();

        StringRequest sectionsRequest = new StringRequest(Request.Method.GET, URL_SECTIONS,
                new ResponseListenerInternal(sectionsResponseListener),
                new ResponseErrorListenerInternal(sectionsResponseListener));

        // This tag is what lets destroyListeners cancel the request.
        sectionsRequest.setTag("VOLLEY_REQUEST");

        VolleySingleton.getInstance(getContext()).addToRequestQueue(sectionsRequest);
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    private void initTabs() {
        Log.d(TAG, "initTabs: ");

        //If there are no fragments, we not do anything
        if (tabsFragments.isEmpty()) return;

        // tabsFragments is first assigned in getSections, and initTabs runs only after that
        // returned true, so the emptiness check above always sees a list; without an attached view
        // nothing is built.
        if (getView() != null) {

            errorTabsLayout.setVisibility(View.GONE);
            tabsLayout.setVisibility(View.VISIBLE);
            int numTabs = tabsTitles.size();

            // getSections fills titles, links and fragment class names together, so all three
            // lists have the same length as numTabs.
            pagerAdapter = new ViewPagerAdapter(getChildFragmentManager(), tabsTitles, numTabs, tabsURL, tabsFragments);
            pager = getView().findViewById(R.id.pager);
            pager.setAdapter(pagerAdapter);
            pager.setOffscreenPageLimit(0);

            tabs = getView().findViewById(R.id.tabs);
            tabs.setDistributeEvenly(true);
            // The tab strip takes its titles and page changes from the pager, so this must follow
            // setAdapter.
            tabs.setViewPager(pager);

            // Both pager and tabs must be assigned before listeners are attached and the redirect
            // runs.
            createListeners();
            redirect();
        }
    }


    private void createListeners() {
        // A rebuild replaces the listeners of the previous one on the same views.
        if (tabsChangeListener != null) pager.removeOnPageChangeListener(tabsChangeListener);
        tabs.deleteOnSelectedTabClickListener();
        tabsChangeListener = new TabsChangeListener(this);
        pager.addOnPageChangeListener(tabsChangeListener);

        onSelectedTabClickListener = new TabSelectedTabClickListener(this);
        tabs.addOnSelectedTabClickListener(onSelectedTabClickListener);
    }

    private void redirect() {

        Log.d(TAG, "redirect: ");

        // Example: the argument "Videos" with titles [Home, Sports, Videos] selects page 2, on the
        // first build only.
        if (!didRedirectInitialPage && initialPageName != null && !initialPageName.isEmpty()) {

            int initialPageIndex = tabsTitles.indexOf(initialPageName);
            pager.setCurrentItem(initialPageIndex);
            didRedirectInitialPage = true;
        }

        // On every rebuild the tab on screen is marked visible and reloaded, whether or not a
        // redirect happened.
        if (pagerAdapter.getCount() > 0) {

            pagerAdapter.getItem(pager.getCurrentItem()).setCurrentVisible(true);
            pagerAdapter.getItem(pager.getCurrentItem()).reload();
        }
    }

    private void showTabError() {

        if (tabsLayout != null && errorTabsLayout != null) {

            tabsLayout.setVisibility(View.GONE);
            errorTabsLayout.setVisibility(View.VISIBLE);
        }
    }


    public void refreshTabs() {

        // Called when a request fails. Tabs already shown stay on screen, and only a fragment that
        // never got tabs shows the error panel. A retry is posted either way, 15000 ms later.
        try {

            //Si NO tengo tabs, muestro el error.
            if (tabsTitles.isEmpty() && tabsURL.isEmpty()) {
                showTabError();

                tabsTitles.clear();
                tabsURL.clear();
            }

            //En caso de error, reintentare en 15 segundos
            updateInfoHandler.postDelayed(updateInfoTabsTask, 15000);
        }
        catch (Exception e) {
            Log.e(TAG, "refreshTabs: ", e);
        }
    }

    public void goToVideos(String youtubeUrl) {
        // Finds the tab by its localized title; when a URL is given, that tab must be a WebTab for
        // the cast to hold.
        int currentTab = getTabsTitles().indexOf(getString(R.string.videos_menu_option));
        // Sections without a videos tab leave the pager as it is.
        if (currentTab < 0) return;
        getPager().setCurrentItem(currentTab);

        if (youtubeUrl != null) {
            ((WebTab) pagerAdapter.getItem(currentTab)).setUrl(youtubeUrl);
        }
    }

    //Retorna true si los datos son nuevos o no.
    private boolean addTabsData(String response) {
        if (response != null) {
            try {
                // True only when the parsed sections differ from the current tabs; false covers
                // unchanged data, a null response, a missing root and a parse error.
                Boolean result = getTabsData(response);
                if (result != null) {
                    return result;
                }
            } catch (ConfigurationException e) {
                Log.e(TAG, "addTabsData: ", e);
                // A response that fails to parse is fetched again after 15000 ms.
                updateInfoHandler.postDelayed(updateInfoTabsTask, 15000);
            }
        }

        Log.d(TAG, "addTabsData: result null");
        return false;
    }

    private Boolean getTabsData(String xml) throws ConfigurationException {

        List<String> titles = new ArrayList<>();
        List<String> links = new ArrayList<>();
        List<String> fragments = new ArrayList<>();

        XMLPropertyListNoValidateConfiguration cfg = new XMLPropertyListNoValidateConfiguration();
        cfg.load(new StringReader(xml));
        // The sections are the value of the root's first child.
        ConfigurationNode root = cfg.getRoot().getChild(0);

        if (root != null) {

            return getSections(titles, links, fragments, root);
        }

        return null;
    }

    private Boolean getSections(final List<String> titles, final List<String> links,
                                  final List<String> fragments, final ConfigurationNode root) {

        @SuppressWarnings("unchecked")
        Collection<XMLPropertyListNoValidateConfiguration> sections = (Collection<XMLPropertyListNoValidateConfiguration>) root.getValue();
        // Response order becomes tab order; an entry with an empty or missing title, link or
        // component is skipped.
        for (XMLPropertyListNoValidateConfiguration entry : sections) {

            if (entry.getString("title") != null && !entry.getString("title").isEmpty() &&
                    entry.getString("link") != null && !entry.getString("link").isEmpty() &&
                    entry.getString("component") != null && !entry.getString("component").isEmpty()) {

                // The component string must exactly match a Component constant; an entry with any
                // other value is skipped like an incomplete one.
                Component component;
                try {
                    component = Component.valueOf(entry.getString("component"));
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "getSections: ", e);
                    continue;
                }
                titles.add(entry.getString("title"));
                links.add(entry.getString("link"));
                // Stores the class name from the Component, and the pager adapter receives these
                // names in initTabs.
                fragments.add(component.getPackageName());
            }
        }

        //Si los titulos son distintos, significa que hay tabs nuevos.
        //De igual manera si los tabs de las url's son distintas, significa que los tabs han cambiado.
        if (!titles.equals(tabsTitles) || !links.equals(tabsURL)) {

            // List equality compares element by element in order, so a reordering also counts as a
            // change. Fragments are not compared, so a changed component alone leaves the tabs as
            // they are. Example: current [Home, Sports] against new [Home, Sports, Videos]
            // replaces all three lists.
            tabsTitles = titles;
            tabsURL = links;
            tabsFragments = fragments;

            return true;

        }
        // Unchanged data is polled again after 10 × 30000 = 300000 ms, that is five minutes.
        updateInfoHandler.postDelayed(updateInfoTabsTask, 10 * 30000);
        return false;
    }

    public List<String> getTabsFragments() {
        return this.tabsFragments;
    }

    public List<String> getTabsTitles() {
        return this.tabsTitles;
    }

    private static class TabSelectedTabClickListener implements OnSelectedTabClickListener {

        private NewsFragment newsFragment;

        TabSelectedTabClickListener(NewsFragment newsFragment) {
            this.newsFragment = newsFragment;
        }

        void destroyTabSelectedTabClickListener() {
            this.newsFragment = null;
        }

        @Override
        public void onSelectedTabClick(int currentPage) {

            // Tapping the tab that is already selected reloads its page.
            newsFragment.pagerAdapter.getItem(currentPage).reload();
        }
    }

    private static class TabsChangeListener implements ViewPager.OnPageChangeListener {

        private NewsFragment newsFragment;

        TabsChangeListener(NewsFragment newsFragment) {

            this.newsFragment = newsFragment;
        }

        void destroyTabsChangeListener() {

            newsFragment = null;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int page) {
            Log.d(TAG, "onPageSelected: " + page);

            // The analytics action is the section action string, a dot and the page title; the
            // label is the section label string, a space and the title.
            AnalyticsHelper.track(newsFragment.getActivity()
                        , newsFragment.getString(R.string.EVENT_ACTION_SECTION) + DOT + newsFragment.pagerAdapter.getPageTitle(page)
                        , newsFragment.getString(R.string.EVENT_LABEL_SECTION) + " " + newsFragment.pagerAdapter.getPageTitle(page));

            updateCurrentWebTab(page);

            // Only the selected tab is marked visible, while its neighbours are marked hidden and
            // still reloaded. Example with four tabs: page 2 updates pages 1 and 3, page 0 updates
            // page 1, and page 3 updates page 2.
            if (page > 0 && page < newsFragment.pagerAdapter.getCount() - 1) {
                try{
                    updatePrevWebTab(page);
                }catch(Exception e){
                    Log.e(TAG, "onPageSelected - Error", e);
                }
                updateNextWebTab(page);
            }
            else if (page == 0 && newsFragment.pagerAdapter.getCount() > 1) {
                updateNextWebTab(page);
            }
            else if (page == newsFragment.pagerAdapter.getCount() - 1) {
                updatePrevWebTab(page);
            }
        }

        private void updateCurrentWebTab(int page) {

            newsFragment.pagerAdapter.getItem(page).setCurrentVisible(true);
            newsFragment.pagerAdapter.getItem(page).reload();
        }

        private void updatePrevWebTab(int page) {

            newsFragment.pagerAdapter.getItem(page-1).setCurrentVisible(false);
            newsFragment.pagerAdapter.getItem(page-1).reload();
        }

        private void updateNextWebTab(int page) {

            newsFragment.pagerAdapter.getItem(page+1).setCurrentVisible(false);
            newsFragment.pagerAdapter.getItem(page+1).reload();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    private class SectionsResponseListener implements StringResponseListener {

        @Override
        public void onSuccess(String response) {
            Log.d(TAG, "SectionsResponseListener: onSuccess");
            //No actualizo nada si no hay cambios realmente
            if (addTabsData(response)) {
                try {
                    initTabs();
                } catch (Exception e) {
                    Log.d(TAG, "initSections: ", e);
                }

                // After a rebuild the next poll also comes 300000 ms later.
                updateInfoHandler.postDelayed(updateInfoTabsTask, 300000);
            }
        }

        @Override
        public void onFailure(VolleyError error) {
            Log.e(TAG, "SectionsResponseListener onFailure: ", error);
            // Network errors go to refreshTabs, which retries after 15000 ms.
            refreshTabs();
        }
    }


    /**
     * Static, holding a fragment reference that can be cleared, so a run that fires after
     * destruction is skipped.
     */
    private static class UpdateInfoTask implements Runnable {

        private NewsFragment newsFragment;

        void setNewsFragment(NewsFragment newsFragment) {
            this.newsFragment = newsFragment;
        }

        UpdateInfoTask(NewsFragment nf) {

            this.newsFragment = nf;
        }

        @Override
        public void run() {
            Log.d(TAG, "updateInfoTabsTask run");
            if (newsFragment != null) {
                newsFragment.initSections();
            }
        }
    }

    public boolean onBackPressed() {

        // Back first walks the current tab's own history; false tells the caller the press was not
        // consumed.
        if (pagerAdapter != null && pager != null) {

            Tab tab = pagerAdapter.getItem(pager.getCurrentItem());
            if (tab != null && tab.canGoBack()) {

                tab.goBack();
                return true;
            }
        }

        return false;
    }

    public void goHome() {

        if (pagerAdapter != null && pager != null) {

            // On the first tab, that tab is reloaded in place; on any other tab, switching to page
            // 0 lets onPageSelected reload it.
            if (pager.getCurrentItem() == 0) {

                Tab tab = pagerAdapter.getItem(pager.getCurrentItem());
                if (tab != null) {

                    tab.setCurrentVisible(true);
                    tab.reload();
                }
            } else {
                pager.setCurrentItem(0);
            }
        }
    }

    public SecureViewPager getPager() {

        return this.pager;
    }

    private void extractArguments() {

        Bundle extraData = getArguments();
        // Only a non-empty argument bundle sets the name; a missing key gives the empty string,
        // which redirect ignores.
        if (extraData != null && extraData.size() > 0) {

            this.initialPageName = extraData.getString("initialPageName", "");
        }
    }

    @Override
    public void onResume() {

        Log.d(TAG, "onResume");

        // Read again on each resume, though redirect acts on it only once per instance.
        extractArguments();

        super.onResume();

        Context context = getContext();
        // While the player is in picture-in-picture, resume posts no new poll and onPause below
        // leaves the pending one in place, so polling carries on.
        if (context != null && PlayerManager.getInstance(context).isInPIP()) {
            return;
        }

        // The first poll after a resume runs 2000 ms later.
        updateInfoHandler.postDelayed(updateInfoTabsTask, 2000);
    }

    @Override
    public void onPause() {

        Log.d(TAG, "onPause");

        super.onPause();

        Context context = getContext();
        if (context != null && PlayerManager.getInstance(context).isInPIP()) {
            return;
        }

        updateInfoHandler.removeCallbacks(updateInfoTabsTask);
    }
}
