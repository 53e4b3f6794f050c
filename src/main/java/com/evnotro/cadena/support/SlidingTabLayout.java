/*
 * Keeps a LinearLayout of TextView tabs inside a horizontal scroll view, built from the
 * ViewPager's adapter. setViewPager rebuilds the strip and registers PageListener, so a page
 * change from a swipe or a tab tap reaches selectTab. selectTab recolours every tab and scrolls
 * the chosen one into view. Call setDistributeEvenly before setViewPager, because tab widths are
 * chosen only when the strip is built.
 */
package com.evnotro.cadena.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evnotro.cadena.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab strip for a ViewPager: one tab per page, titled by the adapter's getPageTitle. Tapping a tab
 * selects its page; tapping the tab that is already selected reports onSelectedTabClick.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * The only child of the scroll view. The index of a tab in it equals its page position.
     */
    private final LinearLayout tabStrip;
    private final List<OnSelectedTabClickListener> selectedTabClickListeners = new ArrayList<>();
    /**
     * A single instance, so it can be removed from the previous pager.
     */
    private final PageListener pageListener = new PageListener();
    private ViewPager viewPager;
    private boolean distributeEvenly;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the view's width, so evenly distributed tabs fill it.
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setViewPager(ViewPager viewPager) {
        // Detaches from the previous pager so it no longer drives this strip.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageListener);
        }
        this.viewPager = viewPager;
        // Clears the strip even when null is passed, which leaves no tabs.
        tabStrip.removeAllViews();
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageListener);
            populateTabStrip();
        }
    }

    public void addOnSelectedTabClickListener(OnSelectedTabClickListener listener) {
        selectedTabClickListeners.add(listener);
    }

    public void deleteOnSelectedTabClickListener() {
        selectedTabClickListeners.clear();
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        // With no adapter the strip stays empty. Only setViewPager rebuilds the tabs.
        if (adapter == null) return;
        int padding = getResources().getDimensionPixelSize(R.dimen.sliding_tab_padding);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            // When tabs are distributed evenly, each gets width 0 and weight 1 for an equal share.
            // Otherwise each tab wraps its title and the strip scrolls.
            LinearLayout.LayoutParams params = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClick(position);
                }
            });
            tabStrip.addView(tab, params);
        }
        // Highlights the current page at once, since no page-selected callback fires for the page
        // that is already shown.
        selectTab(viewPager.getCurrentItem());
    }

    private void onTabClick(int position) {
        // Selecting another page goes through setCurrentItem. That fires onPageSelected, which
        // calls selectTab.
        if (viewPager.getCurrentItem() == position) {
            // Iterates over a copy, so a listener may add or clear listeners during dispatch
            // without a ConcurrentModificationException.
            for (OnSelectedTabClickListener listener : new ArrayList<>(selectedTabClickListeners)) {
                listener.onSelectedTabClick(position);
            }
        } else {
            viewPager.setCurrentItem(position);
        }
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            // The cast holds because populateTabStrip adds only TextViews.
            TextView tab = (TextView) tabStrip.getChildAt(i);
            boolean selected = i == position;
            tab.setSelected(selected);
            tab.setTextColor(ContextCompat.getColor(getContext(),
                    selected ? R.color.sliding_tab_selected_text : R.color.sliding_tab_text));
            tab.setBackgroundColor(ContextCompat.getColor(getContext(),
                    selected ? R.color.sliding_tab_selected_background : R.color.sliding_tab_background));
        }
        // getChildAt returns null for a position with no tab, for example when the adapter is
        // empty, and then no scroll happens.
        View selectedTab = tabStrip.getChildAt(position);
        if (selectedTab != null) {
            smoothScrollTo(selectedTab.getLeft(), 0);
        }
    }

    private class PageListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }
    }
}
