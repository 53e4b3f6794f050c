/*
 * Builds the pages of a tab pager from parallel lists of titles, URLs and fragment kinds, one
 * entry per position. Each page is a Tab fragment added to the container under a tag equal to its
 * position, so the FragmentManager can return an existing one instead of a new one being made.
 * Adds and removes from one update pass are gathered in a single transaction that finishUpdate
 * commits at once. A position-to-Tab cache is shared by getItem, instantiateItem and destroyItem,
 * and stop uses it to stop every tab other than the current one.
 */
package com.evnotro.cadena.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import com.evnotro.cadena.config.Component;

import java.util.HashMap;
import java.util.List;

/**
 * ViewPagerAdapter is the adapter to set up all tabs and fragments.
 * Fragments are set up on getItem(int position).
 */
public class ViewPagerAdapter extends PagerAdapter {

    public static final String TAG = ViewPagerAdapter.class.getCanonicalName();
    /**
     * Position to Tab, filled when a tab is found or made, entry dropped in destroyItem and
     * emptied by clearCache and stop.
     */
    HashMap<Integer,Tab> cache;
    /**
     * The three lists are read by position with no bounds check, so each needs at least numbOfTabs
     * entries, the value getCount reports.
     */
    private List<String> fragments;
    private List<String> titles;
    private List<String> urls;
    private int numbOfTabs;
    private final FragmentManager mFragmentManager;
    /**
     * Shared by instantiateItem and destroyItem until finishUpdate commits it and sets it back to
     * null.
     */
    private FragmentTransaction mCurTransaction = null;
    private Fragment mCurrentPrimaryItem = null;

    public ViewPagerAdapter(FragmentManager fm, List<String> titles, int numbOfTabs, List<String> urls, List<String> fragments) {
        this.mFragmentManager = fm;
        this.titles = titles;
        this.urls = urls;
        this.fragments = fragments;
        this.numbOfTabs = numbOfTabs;
        cache = new HashMap<>();
    }


    @Override
    public void startUpdate(ViewGroup container) {
        // Fragments are added into the container by its id, so a container without one cannot hold
        // them.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this
                    + " requires a view id");
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // Do we already have this fragment?
        String name = "" + position;
        Fragment fragment = mFragmentManager.findFragmentByTag(name);
        if (fragment == null) {
            fragment = getItem(position);
            // New pages start with menu and visibility hint off; setPrimaryItem turns them on only
            // for the current page.
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
            mCurTransaction.add(container.getId(), fragment, "" + position);
        } else {
            // The found fragment is cast to Tab, which throws ClassCastException if another
            // fragment holds the same tag.
            this.cache.put(position, (Tab) fragment);
        }

        return fragment;
    }

    public Tab getItem(int position) {
        // The cache is checked first, so repeated calls for one position return the same instance
        // until that entry is removed.
        return this.cache.get(position) == null ? getTabFragment(position, mFragmentManager.findFragmentByTag("" + position)) : this.cache.get(position);
    }

    private Tab getTabFragment(int position, Fragment fragment) {
        if (fragment == null) {
            String fragmentData = fragments.get(position);
            Bundle data = getBundle(position);
            Tab tab;
            // A WebTab is made only when the fragment entry equals the web view component's
            // package name; null, empty or any other value gives a FragmentTab.
            if(fragmentData != null && !fragmentData.isEmpty() && fragmentData.equals(Component.webview.getPackageName())){
                tab = new WebTab();
            } else {
                tab = new FragmentTab();
            }
            tab.setArguments(data);
            this.cache.put(position,tab);
            return tab;
        } else {
            this.cache.put(position, (Tab) fragment);
        }
        return (Tab)fragment;
    }

    @NonNull
    protected Bundle getBundle(int position) {
        Bundle data = new Bundle();
        // String concatenation turns a null URL into the text "null" rather than leaving the value
        // null.
        data.putString("data", "" + urls.get(position));
        data.putString("fragment", fragments.get(position));
        data.putInt("position", position);
        return data;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Log.d(TAG, "destroyItem: " + position);
        try {
            // The cache entry goes first, so it is dropped even if the cast below fails; the
            // removal itself only runs when finishUpdate commits.
            this.cache.remove(position);
            Fragment fragment = ((Fragment) object);
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }
            mCurTransaction.remove(fragment);
        } catch (Exception e) {
            Log.e(TAG, "destroyItem: ", e );
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, @NonNull Object object) {
        Fragment fragment = (Fragment) object;
        // Acts only when the primary page changes: the old one loses its menu and hint, the new
        // one gains them.
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        try {
            if (mCurTransaction != null) {
                // Runs the gathered adds and removes right away, and does not throw when the
                // activity state is already saved.
                mCurTransaction.commitNowAllowingStateLoss();
                mCurTransaction = null;
            }
        } catch (Exception e){
            Log.e(TAG, "finishUpdate: ",e );
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        Fragment fragment = (Fragment) o;
        // A page view belongs to the fragment whose root view it is.
        return fragment.getView() == view;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    public CharSequence getPageUrl(int position) {return urls.get(position);}

    @Override
    public int getCount() {
        return numbOfTabs;
    }

    public void clearCache() {
        cache.clear();
    }

    /**
     * For example, with tabs 0, 1 and 2 cached and currentTab 1, tabs 0 and 2 get stop() and then
     * the whole cache is emptied.
     */
    public void stop(int currentTab) {
        for (Integer known : cache.keySet()) {
            if (known != currentTab) cache.get(known).stop();
        }
        cache.clear();
    }

}
