/*
 * Handles the playlist control buttons of the saved-audio list, choosing play, previous, next or
 * delete-list by the clicked view's id. Play reads every stored AudioProgramItem from Realm,
 * newest savedDate first, turns each into a source string that prefers the local downloaded path
 * over the remote URL, and hands the list to the player. A tag on the image decides whether a
 * press starts the list or stops the player. The context and image are held through weak
 * references so the listener doesn't keep them alive.
 */
package com.evnotro.cadena.listeners;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.ralvonor.commons.utils.AnalyticsHelper;
import com.ralvonor.playermanager.main.support.PlayerManager;
import com.ralvonor.playermanager.main.support.PlayerState;
import com.evnotro.cadena.R;
import com.evnotro.cadena.model.AudioProgramItem;
import com.evnotro.cadena.ui.YourListFragment;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PlaylistClickListener implements View.OnClickListener {
    private static final String TAG = PlaylistClickListener.class.getCanonicalName();
    /**
     * Tag values stored on the play image to record whether the next press should stop playback.
     */
    private static final String STOP_STATE = "stop";
    private static final String PLAY_STATE = "play";
    private final WeakReference<Context> contextReference;
    private final WeakReference<ImageView> imageReference;
    private YourListFragment yourListFragment;

    /**
     * Leaves yourListFragment null; only deleteList reads it.
     */
    public PlaylistClickListener(Context context, ImageView imageView) {
        this.contextReference = new WeakReference<>(context);
        this.imageReference = new WeakReference<>(imageView);
    }

    public PlaylistClickListener(Context context, ImageView imageView,
                                 YourListFragment yourListFragment) {
        this.contextReference = new WeakReference<>(context);
        this.imageReference = new WeakReference<>(imageView);
        this.yourListFragment = yourListFragment;
    }

    /**
     * Returns null once the context has been garbage-collected.
     */
    private Context getContext() {
        return contextReference != null ? contextReference.get() : null;
    }

    private ImageView getImageReference() {
        return imageReference != null ? imageReference.get() : null;
    }



    @Override
    public void onClick(View view) {
        // region Get instance of player

        PlayerManager playerManager = PlayerManager.getInstance(getContext());

        // endregion
        switch (view.getId()) {
            // region Play button click
            case R.id.play_track:
                Log.d(TAG, "play_track");
                playTrack();
                break;
            // endregion

            // region Go to previous media item click
            case R.id.previous_track:
                Log.d(TAG, "previous_track");
                // Previous and next act only when the player reports a playlist, so they do
                // nothing while a single track is loaded.
                if (playerManager.isPlayList()) {
                    previousTrack();
                }

                break;
            // endregion

            // region Go to next media item
            case R.id.next_track:
                Log.d(TAG, "next_track");
                if (playerManager.isPlayList()) {
                    nextTrack();
                }
                break;
            // endregion
            default:
                break;
        }

        // region Delete all media items
        if (view.getId() == R.id.delete_list) {
            Log.d(TAG, "delete_list");
            deleteList();
        }

        // endregion
    }

    private void previousTrack() {
        AnalyticsHelper.track(getContext(), getContext().getString(
                R.string.EVENT_ACTION_AUDIO_PREVIOUS_TRACK),
                getContext().getString(R.string.EVENT_LABEL_AUDIO_PREVIOUS_TRACK));
        PlayerManager.getInstance(getContext()).previousTrack();
    }

    private void playTrack() {
        AnalyticsHelper.track(getContext(),
                getContext().getString(R.string.EVENT_ACTION_AUDIO_PLAY_PLAYLIST),
                getContext().getString(R.string.EVENT_LABEL_AUDIO_PLAY_PLAYLIST));

        final PlayerManager playerManager = PlayerManager.getInstance(getContext());
        try {
            Realm realm = Realm.getDefaultInstance();
            // Sorting by savedDate descending puts the most recently saved or downloaded item
            // first in the playlist.
            RealmResults<AudioProgramItem> realmObjects = realm.where(AudioProgramItem.class)
                    .sort("savedDate", Sort.DESCENDING)
                    .findAll();

            // An empty store or an image tagged as stopped stops the player instead of building a
            // list.
            if (realmObjects.size() == 0 || getImageReference().getTag() == STOP_STATE) {
                realm.close();
                playerManager.stop();
            } else {

                final List<String> listTracks = addMediaItemToPlayList(realmObjects);
                // The list holds plain strings, so it stays valid after the realm is closed.
                realm.close();

                playerManager.playList(listTracks);

                // The tag alternates between the two states on each press that starts the list.
                if (getImageReference().getTag() == PLAY_STATE) {
                    getImageReference().setTag(STOP_STATE);
                } else {
                    getImageReference().setTag(PLAY_STATE);
                }

            }

        } catch (Exception e) {
            // Any exception while querying or starting playback is logged and the player is
            // stopped.
            Log.e(TAG, "playInExoPlayerPlaylist: ", e);
            playerManager.stop();
        }
    }

    private void nextTrack() {
        AnalyticsHelper.track(getContext(), getContext().getString(
                R.string.EVENT_ACTION_AUDIO_NEXT_TRACK),
                getContext().getString(R.string.EVENT_LABEL_AUDIO_NEXT_TRACK));
        PlayerManager.getInstance(getContext()).nextTrack();
    }

    /**
     * Playback is stopped only when a playlist is playing; the confirmation and the actual
     * deletion are left to the fragment's dialog.
     */
    private void deleteList() {
        AnalyticsHelper.track(getContext(), getContext().getString(
                R.string.EVENT_ACTION_AUDIO_DELETE_PLAYLIST),
                getContext().getString(R.string.EVENT_LABEL_AUDIO_DELETE_PLAYLIST));

        final PlayerManager playerManager = PlayerManager.getInstance(getContext());

        // region Stops player if playlist is being played
        if (playerManager.isPlayList()) {
            if (playerManager.getState() == PlayerState.playing) {
                playerManager.stop();
            }
        }

        // endregion
        yourListFragment.showDeleteDialog();


    }

    /**
     * Keeps the order of the results. For example, items saved at 200 (downloaded to path P) and
     * at 100 (not downloaded, URL U) give [P, U].
     */
    private List<String> addMediaItemToPlayList(RealmResults<AudioProgramItem> listTracks) {
        // region Add each track to the media item list
        List<String> mediaItems = new ArrayList<>();

        for (AudioProgramItem audio : listTracks) {
            if (audio.getDownloadedPath() == null) {
                mediaItems.add(audio.getUrl());
            } else {
                mediaItems.add(audio.getDownloadedPath());
            }
        }

        return mediaItems;
        // endregion
    }

}
