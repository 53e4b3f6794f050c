/*
 * Base for tab fragments that place detail screens into a chosen container and can unwind them.
 * contentResourceId names the container used in subclasses' transactions. canGoBack reports
 * whether the child manager has back-stack entries, and goBack pops one and then removes every
 * child fragment still attached.
 */
package com.evnotro.cadena.ui;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralvonor.commons.support.VolleyFragment;
import com.evnotro.cadena.R;

import java.util.List;

abstract public class EmbedTabFragment extends VolleyFragment {

    public static final String TAG = EmbedTabFragment.class.getName();
    /**
     * Defaults to content_frame; package-private so subclasses in this package, such as
     * AudiosMainFragment, use it as their transaction container.
     */
    int contentResourceId = R.id.content_frame;

    public void setContentResourceId(int contentResourceId) {
        Log.d(TAG, "setContentResourceId");
        this.contentResourceId = contentResourceId;
    }

    public boolean canGoBack() {
        return getChildFragmentManager().getBackStackEntryCount() > 0;
    }

    public void goBack() {
        Log.d(TAG, "goBack");
        try {
            FragmentManager childFragmentManager = getChildFragmentManager();
            // popBackStack is asynchronous; executePendingTransactions at the end runs the pop and
            // the removal together, and any exception is only logged.
            childFragmentManager.popBackStack();
            List<Fragment> fragmentList = childFragmentManager.getFragments();
            if (fragmentList != null) {
                FragmentTransaction ft = childFragmentManager.beginTransaction();
                for (Fragment fragment : fragmentList) {
                    ft.remove(fragment);
                }
                ft.commit();
            }
            childFragmentManager.executePendingTransactions();
        } catch (Exception e) {
            Log.e(TAG, "goBack: ", e);
        }
    }
}
