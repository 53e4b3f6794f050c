/*
 * Shows the stored audio programs as a vertical list, newest first, with a search that filters by
 * title and a dialog that deletes every stored item. onCreate opens the default Realm and builds
 * three listener objects. onCreateView binds the views, attaches the adapter and fills it through
 * reloadData, which rebuilds the item list from a Realm query and switches between the list and a
 * status message. Any later Realm change reloads the unfiltered list, and onDestroy detaches the
 * listeners, clears their fragment references and closes the Realm.
 */
package com.evnotro.cadena.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvonor.playermanager.main.support.PlayerManager;
import com.evnotro.cadena.R;
import com.evnotro.cadena.adapter.AudioProgramsAdapter;
import com.evnotro.cadena.model.AudioProgramItem;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class YourListFragment extends Fragment {

    public static final String ARGUMENT_URL = "VIDEO_URL";

    private static final String TAG = YourListFragment.class.getCanonicalName();
    /**
     * Request code passed to requestPermissions, so a permission result can be matched to this
     * request.
     */
    private static final int WRITE_STORAGE_PERMISSION = 0;

    /**
     * The same list object is handed to the adapter in configAdapter; reloadData clears and
     * refills it in place, then calls notifyDataSetChanged.
     */
    private List<AudioProgramItem> yourListAudioItems = new ArrayList<>();
    private AudioProgramsAdapter yourListAudioAdapter;
    private RecyclerView yourListAudiosListView;
    private LinearLayoutManager linearLayoutManager;

    private LinearLayout yourListStatusLayout;
    private TextView yourListStatus;

    private Realm realm;
    private AudioProgramItemClickListener audioProgramItemClickListener;
    private OnLensSearchListener onLensSearchListener;
    private RealmChangeListener realmChangeListener;

    public YourListFragment() {
    }

    /**
     * Order matters: the Realm and listener objects made here must exist before onCreateView,
     * because configAdapter registers them and reloadData queries the Realm.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDb();
        createListeners();
    }

    /**
     * Realm.init must run before getDefaultInstance. A failure is only logged, leaving realm null;
     * getAudioList checks for that and tries again.
     */
    private void initDb() {
        try {
            Realm.init(getActivity());
            realm = Realm.getDefaultInstance();
        } catch (Exception exception) {
            Log.e(TAG, "initDb error: ", exception);
        }
    }

    private void createListeners() {
        realmChangeListener = new RealmChangeListener(this);
        onLensSearchListener = new OnLensSearchListener(YourListFragment.this);
        audioProgramItemClickListener = new AudioProgramItemClickListener(YourListFragment.this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * initUI must run first because init and reloadData dereference the view fields it sets, and
     * init must run before reloadData because reloadData notifies the adapter that init creates.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_your_list, container, false);
        initUI(view);
        init();
        reloadData("");
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView: ");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        destroyListeners();
        super.onDestroy();
    }

    /**
     * Expects the views, adapter, listeners and Realm made in onCreate and onCreateView. After the
     * destroy methods clear their fragment references, the nested listeners must not be called
     * again.
     */
    private void destroyListeners() {
        yourListAudiosListView.setAdapter(null);
        yourListAudiosListView.setOnClickListener(null);

        if (yourListAudioAdapter != null) {
            yourListAudioAdapter.setOnItemClickListener(null);
            yourListAudioAdapter.setOnLensSearchListener(null);
        }

        yourListAudioAdapter = null;

        audioProgramItemClickListener.destroyAudioProgramItemClickListener();
        audioProgramItemClickListener = null;

        onLensSearchListener.destroyOnLensSearchListener();
        onLensSearchListener = null;

        yourListAudiosListView = null;
        yourListAudioItems = null;

        realm.close();
        realm.removeAllChangeListeners();
        realmChangeListener.destroyRealmChangeListener();
        realmChangeListener = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Attaches a vertical LinearLayoutManager and the adapter, and hides the status layout until
     * reloadData decides what to show.
     */
    private void init() {
        ((HomeActivity) getActivity()).getToolbarControl().setVisibility(View.VISIBLE);
        yourListAudiosListView.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        yourListAudiosListView.setLayoutManager(linearLayoutManager);
        configAdapter();
        yourListStatusLayout.setVisibility(View.GONE);
        // Registers on the realm field, which destroyListeners closes, so no other reference is
        // left open.
        realm.addChangeListener(realmChangeListener);
    }

    private void configAdapter() {
        yourListAudioAdapter = new AudioProgramsAdapter(getContext(), yourListAudioItems, R.menu.your_list_menu,
                getString(R.string.your_list_main), false, this);
        yourListAudiosListView.setAdapter(yourListAudioAdapter);
        yourListAudioAdapter.setOnItemClickListener(audioProgramItemClickListener);
        yourListAudioAdapter.setOnLensSearchListener(onLensSearchListener);
        yourListAudioAdapter.notifyDataSetChanged();
    }

    /**
     * Both branches call reloadData with the search text; an empty string means no title filter.
     */
    private void search(String search) {
        Log.d(TAG, "search");
        if (!search.isEmpty()) {
            reloadData(search);
        } else {
            reloadData("");
        }
    }

    /**
     * Builds a case-insensitive title "contains" filter only for non-empty text, then sorts by
     * savedDate descending. For example, with search "jazz" and matching items saved at times 3, 1
     * and 2, the result is ordered 3, 2, 1. The results are copied into a new ArrayList before
     * they are returned.
     */
    private List<AudioProgramItem> getAudioList(String search) {
        Log.d(TAG, "getAudioList");
        if (realm == null) {
            initDb();
        }

        RealmQuery<AudioProgramItem> realmQuery = realm.where(AudioProgramItem.class);
        if (!search.isEmpty()) {
            realmQuery.contains("title", search, Case.INSENSITIVE);
        }

        return new ArrayList<>(realmQuery.sort("savedDate", Sort.DESCENDING).findAll());
    }

    /**
     * A new blank AudioProgramItem always goes in at index 0, so yourListAudioItems.size() is one
     * more than the number of stored items shown. For example, two query results give a size of 3.
     * The list height is reset to MATCH_PARENT here, and the empty-state paths may shrink it
     * again.
     */
    private void reloadData(String search) {
        List<AudioProgramItem> audioList = getAudioList(search);
        yourListAudioItems.clear();
        yourListAudioItems.add(new AudioProgramItem());
        yourListAudioAdapter.notifyDataSetChanged();
        yourListAudiosListView.getLayoutParams().height = GridLayoutManager.LayoutParams.MATCH_PARENT;

        if (audioList.size() > 0) {
            addAudioProgramItem(audioList);
        } else {
            audiosInList(search);
        }
    }

    /**
     * A size greater than 1 means at least one real item follows the leading blank entry.
     * Otherwise an empty search shows the "empty list" text, and a non-empty search shows the "no
     * results" text in the status layout.
     */
    private void audiosInList(String search) {
        if ("".equals(search)) {
            if (yourListAudioItems.size() > 1) {
                yourListAudiosListView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
                yourListStatusLayout.setVisibility(View.GONE);
            } else {
                emptyYourList();
            }
        } else {
            if (yourListAudioItems.size() > 1) {
                yourListStatusLayout.setVisibility(View.GONE);
                yourListAudiosListView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
            } else {
                yourListStatusLayout.setVisibility(View.VISIBLE);
                yourListStatus.setText(getString(R.string.empty_results));
                yourListAudiosListView.getLayoutParams().height = GridLayoutManager.LayoutParams.WRAP_CONTENT;
                yourListAudiosListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            }
        }
    }

    /**
     * Shrinks the list to WRAP_CONTENT and turns off overscroll so the status message below it is
     * visible.
     */
    private void emptyYourList() {
        yourListAudiosListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        yourListAudiosListView.getLayoutParams().height = GridLayoutManager.LayoutParams.WRAP_CONTENT;
        yourListStatusLayout.setVisibility(View.VISIBLE);
        yourListStatus.setText(getString(R.string.empty_your_list_results));
    }

    /**
     * The results are appended after the leading blank entry, and one notifyDataSetChanged call
     * covers all of them.
     */
    private void addAudioProgramItem(List<AudioProgramItem> audioList) {
        for (AudioProgramItem audioProgramItem : audioList) {
            yourListAudioItems.add(audioProgramItem);
        }

        yourListAudioAdapter.notifyDataSetChanged();
        yourListAudiosListView.setVisibility(View.VISIBLE);
        yourListAudiosListView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        yourListStatusLayout.setVisibility(View.GONE);
    }

    private void initUI(View view) {
        Log.d(TAG, "initUI");
        yourListAudiosListView = view.findViewById(R.id.your_list_list);
        yourListStatusLayout = view.findViewById(R.id.your_list_status_layout);
        yourListStatus = view.findViewById(R.id.your_list_status_text);
    }

    /**
     * position indexes yourListAudioItems as the adapter reports it, so position 0 is the blank
     * leading entry.
     */
    private void clickItem(int position) {
        reloadItems();
        AudioProgramItem audioProgramItem = yourListAudioItems.get(position);
        if (audioProgramItem != null) {
            audioProgramItem.validate();
        }
    }

    private String getDownloadedPath(AudioProgramItem audioProgramItem) {
        String downloadedPath = null;

        if (audioProgramItem != null) {
            downloadedPath = audioProgramItem.getDownloadedPath();
            if (downloadedPath != null) {
                File file = new File(URI.create(downloadedPath));
                if (!file.exists()) {
                    downloadedPath = null;
                }
            }
        }

        return downloadedPath;
    }

    /**
     * Compares the player's current source with each item's downloaded path, and with its URL when
     * that is non-null. The check includes the blank entry at index 0.
     */
    private boolean isInPlaylist() {
        String source = PlayerManager.getInstance(getContext()).getCurrentSource();
        for (AudioProgramItem audioProgramItem : yourListAudioItems) {
            if (source.equals(audioProgramItem.getDownloadedPath()) || audioProgramItem.getUrl() != null && source.equals(audioProgramItem.getUrl())) {
                return true;
            }
        }

        return false;
    }

    /**
     * The player is stopped before the rows are deleted, and only when its current source belongs
     * to one of the listed items.
     */
    public void deleteList() {
        Log.d(TAG, "deleteList");
        if (isInPlaylist()) stopPlayer();
        deleteFromMyList();
    }

    /**
     * Each download is removed first, then every AudioProgramItem row is deleted in the same
     * transaction. If the transaction throws, Realm rolls it back and the exception is only
     * logged. A committed delete notifies realmChangeListener, whose reload then shows the empty
     * state.
     */
    private void deleteFromMyList() {
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmResults<AudioProgramItem> audioProgramItemRealmResult = realm.where(AudioProgramItem.class).findAll();
                    for (AudioProgramItem audioProgramItem : audioProgramItemRealmResult) {
                        removeDownload(audioProgramItem);
                    }

                    audioProgramItemRealmResult.deleteAllFromRealm();
                }
            });
        } catch (Exception exception) {
            Log.e(TAG, "deleteFromMyList: ", exception);
        }
    }

    /**
     * Without WRITE_EXTERNAL_STORAGE, this item's download is left in place and a permission
     * request is made instead. Items without a download id are skipped.
     */
    private void removeDownload(AudioProgramItem audioProgramItem) {
        int permission = ContextCompat.checkSelfPermission(getContext().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            requestWriteExternalStoragePermission();
        } else {
            DownloadManager downloadManager = (DownloadManager) getContext().getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
            Long downloadId = audioProgramItem.getDownloadId();
            if (downloadId != null)
                downloadManager.remove(downloadId);
        }
    }

    private void requestWriteExternalStoragePermission() {
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(getActivity(), permissions, WRITE_STORAGE_PERMISSION);
    }

    private void stopPlayer() {
        PlayerManager.getInstance(getContext()).stop();
    }

    /**
     * The positive button runs deleteList, and the negative button only dismisses the dialog.
     */
    public void showDeleteDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.app_name)
                .setMessage(R.string.delete_list)
                .setPositiveButton(getString(R.string.delete_list_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        deleteList();
                    }
                })
                .setNegativeButton(getString(R.string.delete_list_cancel), null)
                .setIcon(R.drawable.ic_launcher)
                .create();
        // AlertDialog.getButton returns the buttons only once the dialog has been shown, so the
        // colour changes must come after show().
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.primaryColorDark));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.primaryColorDark));
    }

    private void reloadItems() {
        yourListAudioAdapter.notifyDataSetChanged();
    }

    /**
     * Holds the fragment in a field that can be cleared, rather than as an implicit outer
     * reference, so destroyListeners can break the link.
     */
    private static class RealmChangeListener implements io.realm.RealmChangeListener<Realm> {

        private YourListFragment yourListFragment;

        RealmChangeListener(YourListFragment yourListFragment) {
            this.yourListFragment = yourListFragment;
        }

        void destroyRealmChangeListener() {
            yourListFragment = null;
        }

        /**
         * The adapter null check stops a reload once destroyListeners has cleared the adapter.
         * Each Realm change reloads with an empty search, so any active title filter is dropped.
         */
        @Override
        public void onChange(Realm realm) {
            if (yourListFragment.yourListAudioAdapter != null) {
                yourListFragment.reloadData("");
            }
        }
    }

    /**
     * Forwards the adapter's search text to the fragment; it must not be called after
     * destroyOnLensSearchListener has cleared the field.
     */
    private static class OnLensSearchListener implements AudioProgramsAdapter.OnLensSearchListener {

        private YourListFragment yourListFragment;

        OnLensSearchListener(YourListFragment yourListFragment) {
            this.yourListFragment = yourListFragment;
        }

        void destroyOnLensSearchListener() {
            yourListFragment = null;
        }

        @Override
        public void onSearch(String search) {
            yourListFragment.search(search);
        }
    }

    /**
     * Forwards adapter item clicks to clickItem; its fragment field is cleared in
     * destroyListeners.
     */
    private class AudioProgramItemClickListener implements AudioProgramsAdapter.OnItemClickListener {

        private YourListFragment yourListFragment;

        AudioProgramItemClickListener(YourListFragment yourListFragment) {
            this.yourListFragment = yourListFragment;
        }

        void destroyAudioProgramItemClickListener() {
            yourListFragment = null;
        }

        @Override
        public void onItemClick(int position) {
            yourListFragment.clickItem(position);
        }
    }
}
