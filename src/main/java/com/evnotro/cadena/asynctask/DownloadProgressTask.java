/*
 * Tracks one DownloadManager download for an audio item stored in Realm and mirrors it in a
 * progress bar and an end icon. onPreExecute finds the item by audio id, takes its downloadId, and
 * checks the current status: active downloads show the progress bar and let the task run, while
 * finished, failed or missing ones set the icon, clear the Realm record when failed or gone, and
 * cancel the task. doInBackground then polls the status, publishing percentages until the download
 * succeeds or fails, and onPostExecute restores the icon. Context, views and id are held through
 * weak references, so every getter may return null and callers check before use.
 */
package com.evnotro.cadena.asynctask;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralvonor.commons.utils.AnalyticsHelper;
import com.evnotro.cadena.R;
import com.evnotro.cadena.model.AudioProgramItem;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;

import java.lang.ref.WeakReference;

public class DownloadProgressTask extends AsyncTask<Long, Integer, Integer> {

    /**
     * Joins the analytics action name and the beautified title into one event name.
     */
    private static final String DOT = ".";
    private final WeakReference<String> audioIdReference;
    private final WeakReference<Context> contextReference;
    private final WeakReference<ProgressBar> progressBarReference;
    private final WeakReference<ImageView> downloadEndIvReference;

    /**
     * Filled only by getAudioProgramItem during onPreExecute; null means the item has no download
     * and the task cancels itself.
     */
    private Long downloadId;

    /**
     * Chooses between the two end icons in showAudioIcon.
     */
    private boolean isInAudios = false;

    public DownloadProgressTask(Context context, ProgressBar progressBar,
                                ImageView downloadEndIv, String audioId, boolean isInAudios) {

        this.contextReference = new WeakReference<>(context);
        this.progressBarReference = new WeakReference<>(progressBar);
        this.downloadEndIvReference = new WeakReference<>(downloadEndIv);
        this.audioIdReference = new WeakReference<>(audioId);
        this.isInAudios = isInAudios;

    }

    /**
     * Returns null until onPreExecute has found an item that has a download id.
     */
    public Long getDownloadId() {
        return downloadId;
    }

    @Override
    protected Integer doInBackground(Long... longs) {

        Context context = getContext();

        // Without a context or a download id the manager stays null, the loop is skipped, and
        // RUNNING is returned, so onPostExecute only restores the plain icon.
        DownloadManager downloadManager = null;
        if (context != null && downloadId != null) {
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }

        // Starts at RUNNING only so that the loop condition is true on the first pass.
        int state = DownloadManager.STATUS_RUNNING;

        while (downloadManager != null && state == DownloadManager.STATUS_RUNNING &&
                !isCancelled()) {

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);

            Log.d(getClass().getCanonicalName(), "doInBackground: " + downloadId);
            Cursor cursor = downloadManager.query(query);
            boolean moveToFirstIsValid = cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            // No row means the download was removed, for example through the progress bar's click
            // listener, and it is treated like a failure: the Realm record is cleared and polling
            // stops.
            if (!moveToFirstIsValid || cursor.getInt(columnIndex) == DownloadManager.STATUS_FAILED) {

                updateAudioProgramAsNotDownloaded();
                state = DownloadManager.STATUS_FAILED;

            } else {
                updateProgress(cursor);
                // The progress is published before the success check, so the last poll can still
                // report 100 before the loop ends.
                if (cursor.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                    state = DownloadManager.STATUS_SUCCESSFUL;
                }
            }
            cursor.close();
        }

        return state;
    }

    /**
     * Percentage is bytes so far times 100 divided by total size; for example 2,500,000 of
     * 10,000,000 bytes gives 250,000,000 / 10,000,000 = 25.
     */
    private void updateProgress(Cursor cursor) {
        long bytesSoFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        long totalSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        publishProgress((int) (bytesSoFar * 100 / totalSize));
    }

    /**
     * Opens its own default Realm instance, because it is called from both onPreExecute and
     * doInBackground, and inside one transaction clears the download id and path of the item that
     * owns this downloadId, then closes the instance.
     */
    private void updateAudioProgramAsNotDownloaded() {

        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();

        RealmQuery<AudioProgramItem> realmQuery = realm.where(AudioProgramItem.class);
        realmQuery.equalTo("downloadId", downloadId);
        AudioProgramItem audioProgramItem = realmQuery.findFirst();
        if (audioProgramItem != null) {
            // Tracked before the fields are cleared, while the item still holds its title.
            trackDownloadCancel(audioProgramItem);
            audioProgramItem.setDownloadId(null);
            audioProgramItem.setDownloadedPath(null);
            realm.copyToRealmOrUpdate(audioProgramItem);
        }

        realm.commitTransaction();

        realm.close();
    }

    /**
     * Sends the event only while the context is alive; the action is the event string, a dot and
     * the beautified title, and the label is the label string, a space and the raw title.
     */
    private void trackDownloadCancel(AudioProgramItem programItem) {
        Context context = getContext();

        if (context != null) {
            AnalyticsHelper.track(context,
                    context.getString(R.string.EVENT_ACTION_AUDIO_CANCEL_DOWNLOAD) + DOT + AnalyticsHelper.beautifyString(programItem.getTitle()),
                    context.getString(R.string.EVENT_LABEL_AUDIO_CANCEL_DOWNLOAD) + " " + programItem.getTitle());
        }
    }

    @Override
    protected void onPostExecute(Integer state) {
        Log.d(getClass().getCanonicalName(), "onPostExecute: " + downloadId);

        showAudioIcon(true);

        if (state == DownloadManager.STATUS_SUCCESSFUL) {
            setDownloadedIcon();
        }
    }

    private Context getContext() {
        return contextReference != null ? contextReference.get() : null;
    }

    private String getAudioId() {
        return audioIdReference != null ? audioIdReference.get() : null;
    }

    private ProgressBar getProgressBar() {
        return progressBarReference != null ? progressBarReference.get() : null;
    }

    private ImageView getDownloadEndIv() {
        return downloadEndIvReference != null ? downloadEndIvReference.get() : null;
    }

    @Override
    protected void onPreExecute() {
        Context context = getContext();

        AudioProgramItem audioProgramItem = getAudioProgramItem(getAudioId());

        DownloadManager downloadManager = null;
        if (context != null) {
            downloadManager = instantiateDownloadManager(downloadManager, context, audioProgramItem);
        } else {
            // With the context gone nothing can be queried, so the task stops before it polls.
            cancel(true);
        }

        // Only an item that has a download id is checked against DownloadManager.
        if (downloadManager != null && downloadId != null) {

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            boolean moveToFirstIsValid = cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (moveToFirstIsValid) {
                int status = cursor.getInt(columnIndex);

                cursor.close();

                // Download still active: the progress bar replaces the icon and the task goes on
                // to doInBackground.
                if (status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_PENDING ||
                        status == DownloadManager.STATUS_RUNNING) {
                    showProgressBar();
                } else if (status == DownloadManager.STATUS_FAILED) {
                    // Failed download: the record is cleared, the icon comes back, and
                    // cancel(true) leads AsyncTask to onCancelled instead of onPostExecute.
                    updateAudioProgramAsNotDownloaded();
                    showAudioIcon(true);
                    cancel(true);
                } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    setDownloadedIcon();
                    cancel(true);
                }
            } else {

                // No row for this id, so the download no longer exists and the stored id and path
                // are cleared.
                cursor.close();

                updateAudioProgramAsNotDownloaded();
                cancel(true);
            }

        } else {
            // No download to follow; the end state of the icon depends only on whether the audio
            // item was found in Realm.
            showAudioIcon(audioProgramItem != null);
            cancel(true);
        }
    }

    private void setDownloadedIcon() {
        ImageView downloadEndIv = getDownloadEndIv();

        if (downloadEndIv != null) {
            downloadEndIv.setImageResource(R.drawable.downloaded_icon);
        }
    }

    /**
     * Needs both views alive; if either was collected, the task cancels, since there is nowhere to
     * show progress.
     */
    private void showProgressBar() {
        ProgressBar progressBar = getProgressBar();
        ImageView downloadEndIv = getDownloadEndIv();

        if (progressBar != null && downloadEndIv != null) {
            Log.d(getClass().getCanonicalName(), "onPreExecute: " + downloadId);

            downloadEndIv.setVisibility(View.GONE);
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            // Tapping the bar removes the download, and the next poll then finds no row and clears
            // the record.
            progressBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DownloadManager downloadManager = (DownloadManager)
                            getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    downloadManager.remove(downloadId);
                }
            });
        } else {
            cancel(true);
        }
    }

    /**
     * Hides and resets the progress bar and shows the icon; with isInAudios the icon marks the
     * audio as in the list once downloadEnded is true, and otherwise it is always the plain audio
     * icon.
     */
    private void showAudioIcon(boolean downloadEnded) {

        ProgressBar progressBar = getProgressBar();
        ImageView downloadEndIv = getDownloadEndIv();

        if (progressBar != null && downloadEndIv != null) {

            downloadEndIv.setVisibility(View.VISIBLE);


            if(isInAudios) {
                downloadEndIv.setImageResource(downloadEnded ? R.drawable.in_my_list : R.mipmap.audios_ico);
            } else {
                downloadEndIv.setImageResource(R.mipmap.audios_ico);
            }
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
            // Drops the cancel-on-click listener, so a tap after the download ends removes
            // nothing.
            progressBar.setOnClickListener(null);
        }
    }

    /**
     * Returns the system service only when the item exists, and otherwise returns the value passed
     * in, which is null at its only call site.
     */
    private DownloadManager instantiateDownloadManager(DownloadManager downloadManager, Context context, AudioProgramItem audioProgramItem) {
        return audioProgramItem != null ? (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE) : downloadManager;
    }

    /**
     * Matches the audio id ignoring case, takes the first hit, and copies its download id into the
     * task before closing the Realm instance.
     */
    private AudioProgramItem getAudioProgramItem(String audioId) {
        AudioProgramItem audioProgramItem = null;
        if (audioId != null) {

            Realm realm = Realm.getDefaultInstance();

            RealmQuery<AudioProgramItem> realmQuery = realm.where(AudioProgramItem.class);
            realmQuery.equalTo("audioId", audioId, Case.INSENSITIVE);
            audioProgramItem = realmQuery.findFirst();
            if (audioProgramItem != null) {
                downloadId = audioProgramItem.getDownloadId();
            }

            realm.close();
        }
        return audioProgramItem;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        Log.d(getClass().getCanonicalName(), "onProgressUpdate" + "" + downloadId);

        ProgressBar progressBar = getProgressBar();
        if (progressBar != null) {
            Log.d(getClass().getCanonicalName(), "onProgressUpdate-progress: " + downloadId + " - " + values[0]);
            progressBar.setProgress(values[0]);
        } else {
            cancel(true);
        }
    }

    @Override
    protected void onCancelled() {
        ProgressBar progressBar = getProgressBar();
        if (progressBar != null) {
            progressBar.setTag(null);
            progressBar.setOnClickListener(null);
        }
    }

}
