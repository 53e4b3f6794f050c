/*
 * Shows a tab whose content is another fragment, named by class in the "fragment" argument, built
 * by reflection and placed in the tab's container through the child fragment manager. reload reads
 * the arguments and embeds the fragment once; on later calls it pops the child back stack if the
 * embedded fragment isn't visible. A reload called before the view exists sets a flag that
 * onViewCreated replays. The Component.webview value is never embedded here, and back navigation
 * for the tab is answered from the child back stack.
 */
package com.evnotro.cadena.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.evnotro.cadena.R;
import com.evnotro.cadena.config.Component;

public class FragmentTab extends Tab {

    /**
     * Tag under which the embedded fragment is added and looked up again after a state restore.
     */
    public static final String EMBED_TAB_FRAGMENT = "embedTabFragment";
    private static final String TAG = FragmentTab.class.getName();
    /**
     * Contenedor principal
     * <p>
     * Recordar setear el id del contenedor al Fragment ContentResourceId
     */
    private RelativeLayout fragmentContainer;
    private String fragmentPackage;
    private EmbedTabFragment embedTabFragment;
    private Bundle bundle;
    /**
     * Set when reload runs before the view exists; onViewCreated consumes it once.
     */
    private boolean reload = false;

    public FragmentTab() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        View view = inflater.inflate(R.layout.fragment_tab_fragment, container, false);
        fragmentContainer = view.findViewById(R.id.tab_fragment_container);

        if (savedInstanceState != null) {
            // After a restore, the child manager has already recreated the embedded fragment.
            // Recovering it by tag stops reload from building and adding a second one.
            embedTabFragment = (EmbedTabFragment) getChildFragmentManager().findFragmentByTag(EMBED_TAB_FRAGMENT);
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated: ");
        super.onActivityCreated(savedInstanceState);
        extractBundle();
    }

    private void extractBundle() {
        // Missing arguments set bundle to null but leave fragmentPackage unchanged. A missing
        // "fragment" key gives "", which reload treats as nothing to embed.
        if ((bundle = getArguments()) != null) {
            Log.d(TAG, "extractBundle: " + bundle);
            fragmentPackage = bundle.getString("fragment", "");
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume: ");
        // Looks up the container again because the view may have been recreated since it was last
        // stored.
        fragmentContainer = getView().findViewById(R.id.tab_fragment_container);
        super.onResume();
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart: ");
        super.onStart();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        Log.d(TAG, "onAttach: ");
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated: ");
        super.onViewCreated(view, savedInstanceState);

        if (reload) {
            reload = false;
            reload();
        }
    }

    @Override
    public void reload() {
        Log.d(TAG, "reload");
        extractBundle();
        // Sin vista todavia, se recarga en onViewCreated
        if (getView() != null) {
            fragmentContainer = getView().findViewById(R.id.tab_fragment_container);

            if ((fragmentPackage != null && !fragmentPackage.isEmpty())) {

                if (!fragmentPackage.equals(Component.webview)) {
                    try {

                        // Built only once per instance, and the class needs a public no-argument
                        // constructor. Any reflection or cast failure is caught and logged,
                        // leaving nothing embedded.
                        if (embedTabFragment == null) {
                            // Debe contener un constructor vacio
                            embedTabFragment = (EmbedTabFragment) Class.forName(fragmentPackage).getConstructor().newInstance();
                            embedTabFragment.setContentResourceId(R.id.tab_fragment_container);

                            if (bundle != null) {
                                embedTabFragment.setArguments(bundle);
                            }

                            fragmentReplace();
                        } else {
                            // Later reloads don't rebuild; if the embedded fragment is not
                            // visible, one child back-stack entry is popped.
                            if (!embedTabFragment.isVisible()) {
                                goBack();
                            }
                        }

                    } catch (Exception e) {
                        Log.d(TAG, "reload: ", e);

                    }
                }
            }
        } else {
            reload = true;
        }
    }

    public void fragmentReplace() {
        try {
            // Desde el main fragment se debe hacer un pop por cada backstack para que no haya ningun fragment embebido
            FragmentManager parentFragmentManager = getActivity().getSupportFragmentManager();

            // popBackStack only enqueues a pop, so the count stays fixed during the loop and one
            // pop is queued per entry; for example, 3 entries queue 3 pops.
            for (int i = 0; i < parentFragmentManager.getBackStackEntryCount(); i++) {
                parentFragmentManager.popBackStack();
            }

            FragmentManager fragmentManager = getChildFragmentManager();
            // Added under EMBED_TAB_FRAGMENT so onCreateView can find it after a restore.
            // executePendingTransactions applies the replace immediately instead of later.
            fragmentManager.beginTransaction().replace(R.id.tab_fragment_container, embedTabFragment, EMBED_TAB_FRAGMENT).commit();
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            Log.e(TAG, "fragmentReplace: ", e);
            // Not embedded, so the next reload builds it again.
            embedTabFragment = null;
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // If onCreateView never ran, the container is null. That exception, like any thrown by
            // super.onDestroy, is logged and swallowed.
            fragmentContainer.removeAllViews();
            embedTabFragment = null;
            Log.d(TAG, "onDestroy ");
        } catch (Exception e) {
            Log.d(TAG, "onDestroy: ", e);
        }
    }

    @Override
    public boolean canGoBack() {
        Log.d(TAG, "canGoBack: ");
        // True only while the child manager has back-stack entries; entries on the activity's
        // manager are not counted.
        int fragmentStackCount = getChildFragmentManager().getBackStackEntryCount();
        return fragmentStackCount > 0;
    }

    @Override
    public void goBack() {
        Log.d(TAG, "goBack: ");

        try {
            getChildFragmentManager().popBackStack();
        } catch (Exception e) {
            Log.e(TAG, "goBack: ", e);
        }
    }
}
