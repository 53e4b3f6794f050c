/*
 * Shows the part of a side menu that follows its first "more" entry as a vertical list, titled
 * with that entry's name. The list constructor trims the items once. Each onResume then binds them
 * to a new MoreAdapter, sets the title and asks the HomeActivity host to run its down animation.
 * Taps come back through MoreItemClickListener, which toggles expandable rows in place and passes
 * any other item to navigateToMoreItem. That method opens external links outside the app or hands
 * the item to HomeActivity.
 */
package com.evnotro.cadena.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnotro.cadena.R;
import com.evnotro.cadena.adapter.MoreAdapter;
import com.evnotro.cadena.config.Constants;
import com.evnotro.cadena.model.SideMenuItem;
import com.evnotro.cadena.support.ApplicationUtils;

import java.util.List;

public class MoreListFragment extends Fragment {

    private static final String TAG = "MoreListFragment";

    private RecyclerView moreRecyclerView;
    private MoreAdapter moreAdapter;

    private TextView moreTitle;
    /**
     * Stays empty unless processMenuItems finds a "more" entry, and is written to the view only in
     * onResume.
     */
    private String currentTitle = "";

    private List<SideMenuItem> moreItems;

    /**
     * Trims values at once, so the fragment keeps a subList view of the caller's list rather than
     * a copy.
     */
    public MoreListFragment(List<SideMenuItem> values) {

        this.moreItems = values;
        processMenuItems();
    }

    /**
     * Leaves moreItems null and the title empty.
     */
    public MoreListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_more_list, container, false);
        moreRecyclerView = view.findViewById(R.id.more_recyclerview);
        moreTitle = view.findViewById(R.id.more_title);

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

        //setup sideMenu items
        setupMoreItems();

        // Set right after setupMoreItems, so the title and the list appear in the same resume.
        moreTitle.setText(currentTitle);

        showMenu();
    }

    private void showMenu() {
        HomeActivity homeActivity = (HomeActivity)getActivity();
        if (homeActivity != null) {
            homeActivity.showDownAnimation();
        }
    }

    // Keeps only the items after the first "more" entry, whose name becomes the title
    private void processMenuItems() {

        int moreIndex = 0;
        for (int i = 0; i < moreItems.size(); i++) {
            if (moreItems.get(i).getMenuType() == Constants.MENU_MORE) {
                moreIndex = i;
                currentTitle = moreItems.get(i).getName();
                break;
            }
        }
        // Example: items [A, More "Extras", B, C] give moreIndex 1, title "Extras" and the list
        // [B, C]; subList stays backed by the original list.
        moreItems = moreItems.subList(moreIndex+1, moreItems.size());
    }

    private void setupMoreItems() {

        final FragmentActivity activity = getActivity();

        // Runs on every resume, so a new adapter and click listener replace the previous ones each
        // time.
        if (activity != null && isAdded()) {

            this.moreAdapter = new MoreAdapter(getActivity(), moreItems);
            moreAdapter.setOnItemClickListener(new MoreItemClickListener(this));
            this.moreRecyclerView.setHasFixedSize(true);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            moreRecyclerView.setLayoutManager(layoutManager);

            moreRecyclerView.setAdapter(moreAdapter);
            moreRecyclerView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

            // Repeated resumes would otherwise stack another divider on top of the first.
            if (moreRecyclerView.getItemDecorationCount() == 0) {
                moreRecyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
            }

            moreAdapter.notifyDataSetChanged();
        }
    }

    public void navigateToMoreItem(SideMenuItem menuItem) {
        final FragmentActivity activity = getActivity();

        if (activity != null && isAdded()) {

            // A link containing open_external=1 leaves the app through ApplicationUtils; any other
            // item, including one with no link, goes to the host activity, which the cast requires
            // to be a HomeActivity.
            if (menuItem.getLink() != null && menuItem.getLink().contains("open_external=1")) {

                ApplicationUtils.openExternalUrl(activity, menuItem.getLink());
            } else {

                ((HomeActivity) activity).navigateToMoreItem(menuItem);
            }
        }
    }

    /**
     * Static, with the fragment passed in explicitly; it reads the fragment's moreAdapter field
     * directly, so it may only fire after setupMoreItems has set that adapter.
     */
    public static class MoreItemClickListener implements MoreAdapter.OnItemClickListener {

        MoreListFragment moreListFragment;

        public MoreItemClickListener(MoreListFragment moreListFragment) {
            this.moreListFragment = moreListFragment;
        }

        @Override
        public void onItemClick(int position, SideMenuItem item) {

            Log.d(TAG, "onItemClick: " + item.getName());

            // Expandable rows flip their own expanded flag and redraw only their position instead
            // of navigating.
            if (item.getMenuType() == Constants.MENU_EXPANDABLE) {

                item.setExpanded(!item.isExpanded());
                moreListFragment.moreAdapter.notifyItemChanged(position);
            } else {

                moreListFragment.navigateToMoreItem(item);
            }
        }
    }
}
