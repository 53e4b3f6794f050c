/*
 * Handles the overflow button on an audio program row. A click builds a popup menu from the given
 * menu resource, trimmed against what the default Realm already stores for this audio id, and each
 * menu pick goes to share, save, delete or download. Download checks the write-storage permission,
 * queues a DownloadManager request into a fixed external folder, records the download id and path
 * on the item in Realm, then starts a progress task bound to the row's view holder. Delete removes
 * every stored row with the same audio id in one transaction. Each method that uses Realm opens
 * the default instance and closes it before returning.
 */
package com.evnotro.cadena.listeners;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.ralvonor.commons.utils.AnalyticsHelper;
import com.ralvonor.playermanager.main.support.PlayerManager;
import com.ralvonor.playermanager.main.support.PlayerState;
import com.evnotro.cadena.R;
import com.evnotro.cadena.adapter.AudioProgramsAdapter;
import com.evnotro.cadena.asynctask.DownloadProgressTask;
import com.evnotro.cadena.controllers.MyListController;
import com.evnotro.cadena.model.AudioProgramItem;
import com.evnotro.cadena.support.NetworkUtils;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.net.URI;

public class AudioProgramClickListener implements View.OnClickListener,
        PopupMenu.OnMenuItemClickListener {

    /**
     * A file URI string, so the same value can go to Uri.parse for the download destination and to
     * URI.create for the directory. It ends with a slash, so an audio id of "abc" becomes this
     * folder plus "abc.mp3".
     */
    private static final String DOWNLOAD_FOLDER = "file://" + Environment
            .getExternalStorageDirectory() + "/Cadena_3/";
    private static final String TAG = AudioProgramClickListener.class.getCanonicalName();
    /**
     * Request code given to requestPermissions; the answer is delivered to the Activity's
     * permission callback, not to this listener.
     */
    private static final int WRITE_STORAGE_PERMISSION = 0;
    private static final String DOT = ".";
    private static final String AUDIO_EXTENSION = ".mp3";
    ShareActionProvider shareActionProvider;

    private Context context;
    private AudioProgramItem audioProgramItem;
    private int menuResource;

    private AudioProgramsAdapter.AudioProgramsViewHolder viewHolder;
    /**
     * Passed unchanged to DownloadProgressTask.
     */
    private boolean isInAudios;

    public AudioProgramClickListener(Context context, AudioProgramItem audioProgramItem,
                                     int menuResource, AudioProgramsAdapter.AudioProgramsViewHolder viewHolder, boolean isInAudios) {
        this.context = context;
        this.audioProgramItem = audioProgramItem;
        this.menuResource = menuResource;
        this.viewHolder = viewHolder;
        this.isInAudios = isInAudios;
    }

    @Override
    public void onClick(View view) {

        // The menu is rebuilt on every click, so the removed entries always match the current
        // Realm contents.
        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.getMenuInflater().inflate(menuResource, popupMenu.getMenu());
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<AudioProgramItem> programItemRealmQuery = realm
                .where(AudioProgramItem.class);
        // Case-insensitive match, so ids that differ only in letter case count as the same stored
        // item.
        programItemRealmQuery.equalTo("audioId", audioProgramItem.getAudioId(), Case.INSENSITIVE);
        AudioProgramItem result = programItemRealmQuery.findFirst();
        // Any stored copy means the item is already in the list, so the save entry is dropped; a
        // stored copy that also has a download id drops the download entry too.
        if (result != null) {
            popupMenu.getMenu().removeItem(R.id.audio_program_your_list);
        }
        if (result != null && result.getDownloadId() != null) {
            popupMenu.getMenu().removeItem(R.id.audio_program_download);
        }
        // The realm is closed only after the managed result has been read, since a managed object
        // can't be used once its realm is closed.
        realm.close();
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Known ids return true so the menu treats the click as handled; any other id returns
        // false.
        switch (item.getItemId()) {
            case R.id.audio_program_share:
                share(item);
                return true;
            case R.id.audio_program_your_list:
                saveToMyList();
                return true;
            case R.id.audio_program_delete:
                deleteFromMyList();
                return true;
            case R.id.audio_program_download:
                downloadAudio();
                return true;
            default:
                return false;
        }
    }

    private void share(MenuItem item) {
        AnalyticsHelper.track(context,
                context.getString(R.string.EVENT_ACTION_AUDIO_SHARE) + "." + AnalyticsHelper
                        .beautifyString(audioProgramItem.getTitle()),
                context.getString(R.string.EVENT_LABEL_AUDIO_SHARE) + " " + audioProgramItem
                        .getTitle());

        // The item is only used to look up its action provider; the sharing itself goes through a
        // system chooser carrying the share message followed by the audio URL.
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string
                .share_message) + audioProgramItem.getUrl());

        shareIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(shareIntent, context.getResources().getText(
                R.string.send_url_to)));
    }

    private void downloadAudio() {
        AnalyticsHelper.track(context,
                context.getString(R.string.EVENT_ACTION_AUDIO_DOWNLOAD) + "." + AnalyticsHelper
                        .beautifyString(audioProgramItem.getTitle()),
                context.getString(R.string.EVENT_LABEL_AUDIO_DOWNLOAD) + " " + audioProgramItem
                        .getTitle()
        );
        // Without the permission, it is only requested and nothing is downloaded, so the user has
        // to pick download again after granting it.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission
                .WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestWriteExternalStoragePermission();
        } else {
            // The file name comes from the audio id alone, so downloading the same item again
            // targets the same file.
            final String downloadedPath = DOWNLOAD_FOLDER + audioProgramItem.getAudioId()
                    + AUDIO_EXTENSION;
            Long downloadId = requestDownload(
                    downloadedPath);
            // A null id means there was no network connection, so nothing is saved to Realm and no
            // progress is shown.
            if (downloadId != null) {
                registerAudioDownload(downloadedPath, downloadId);
                showProgressBar();
            }
        }
    }

    /**
     * Create a new asynctask and set asyncreference
     */
    private void showProgressBar() {
        // If cancelPotentialWork returns false, no new task is started for this bar.
        if (AudioProgramsAdapter.cancelPotentialWork(audioProgramItem, viewHolder.progressBar)) {
            final DownloadProgressTask task =
                    new DownloadProgressTask(context, viewHolder.progressBar, viewHolder.image,
                            audioProgramItem.getAudioId(), isInAudios);

            final AudioProgramsAdapter.AsyncProgress progress = new AudioProgramsAdapter
                    .AsyncProgress(task);

            // The wrapper is stored as the bar's tag, and this same bar is what
            // cancelPotentialWork is given on later downloads.
            viewHolder.progressBar.setTag(progress);
            task.execute();
        }
    }

    /**
     * All changes happen inside one transaction; copyToRealmOrUpdate inserts the item or updates
     * the stored copy.
     */
    private void registerAudioDownload(String downloadedUrl, long downloadId) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        //if exsits then wont override
        if (audioProgramItem.getSavedDate() == null) {
            // savedDate is the sort key that PlaylistClickListener uses to order the playlist
            // newest first, so a later download keeps the item's original position.
            audioProgramItem.setSavedDate(System.currentTimeMillis());
        }
        audioProgramItem.setDownloadId(downloadId);
        audioProgramItem.setDownloadedPath(downloadedUrl);
        realm.copyToRealmOrUpdate(audioProgramItem);
        realm.commitTransaction();
        realm.close();
    }


    /**
     * Returns the DownloadManager id of the queued request, or null when offline.
     */
    private Long requestDownload(String downloadPath) {
        if (!NetworkUtils.isConnected(context)) {
            return null;
        }
        // The destination file sits inside this folder, so the folder is created before the
        // request is queued.
        createDownloadDirectoryIfDontExist();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(audioProgramItem
                .getUrl()));
        request.setDescription(context.getString(R.string.app_name));
        request.setTitle(audioProgramItem.getTitle());
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file stays out of the Downloads app, while a notification is still shown when it
        // finishes.
        request.setVisibleInDownloadsUi(false);
        request.setDestinationUri(Uri.parse(downloadPath));
        DownloadManager manager = (DownloadManager) context.getSystemService(Context
                .DOWNLOAD_SERVICE);
        return manager.enqueue(request);
    }

    private void createDownloadDirectoryIfDontExist() {
        File downloadFile = new File(URI.create(DOWNLOAD_FOLDER));
        if (!downloadFile.exists()) {
            downloadFile.mkdirs();
        }
    }

    /**
     * The context must be an Activity here; any other Context type makes this cast throw.
     */
    private void requestWriteExternalStoragePermission() {
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission
                .WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_PERMISSION);
    }

    /**
     * Saving is delegated to MyListController, then the row icon switches to the in-list drawable.
     */
    private void saveToMyList() {
        new MyListController().saveAudio(context, audioProgramItem);
        viewHolder.image.setImageResource(R.drawable.in_my_list);

    }

    private void deleteFromMyList() {
        AnalyticsHelper.track(context,
                context.getString(R.string.EVENT_ACTION_AUDIO_DELETE) + "." + AnalyticsHelper
                        .beautifyString(audioProgramItem.getTitle()),
                context.getString(R.string.EVENT_LABEL_AUDIO_DELETE) + " " + audioProgramItem
                        .getTitle());
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // This query matches audioId exactly, unlike the case-insensitive lookup in onClick.
        RealmResults<AudioProgramItem> result = realm.where(AudioProgramItem.class)
                .equalTo("audioId", audioProgramItem.audioId).findAll();

        // Download ids are read from the managed rows, so downloads must be removed before
        // deleteAllFromRealm makes those rows unusable.
        for (AudioProgramItem programItem : result) {
            removeDownload(programItem);
        }

        result.deleteAllFromRealm();
        realm.commitTransaction();

        realm.close();
    }

    /**
     * Without the permission it only asks for it; the caller still deletes the row.
     */
    private void removeDownload(AudioProgramItem programItem) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission
                .WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestWriteExternalStoragePermission();
        } else {
            Long downloadId = programItem.getDownloadId();
            DownloadManager manager = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadId != null) {
                manager.remove(downloadId);
                // This checks the player's overall state, so any audio that is playing is stopped,
                // not just this item.
                if (PlayerManager.getInstance(context).getState() == PlayerState.playing) {
                    PlayerManager.getInstance(context).stop();
                }
            }
        }
    }
}
