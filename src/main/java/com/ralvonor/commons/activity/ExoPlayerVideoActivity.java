/*
 * onCreate reads the URL, finishes when it is empty, and hides the system bars. A player is built
 * in onStart and released in onStop, so it exists only while the activity is visible. The playback
 * position is not kept, so coming back starts the video again from the beginning.
 */
package com.ralvonor.commons.activity;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ui.PlayerView;
import com.ralvonor.commons.R;

/**
 * Plays full screen the video whose URL comes in the extra named by R.string.INTENT_VIDEO (the
 * activity's action too). It takes the audio focus, so a radio that is playing stops.
 */
public class ExoPlayerVideoActivity extends AppCompatActivity {

    private PlayerView playerView;
    private ExoPlayer player;
    private String videoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_player_video);
        playerView = findViewById(R.id.video_player_view);
        videoUrl = getIntent().getStringExtra(getString(R.string.INTENT_VIDEO));
        // Returning right after finish skips setting up the bars. onStart checks the URL again
        // before it builds a player.
        if (TextUtils.isEmpty(videoUrl)) {
            finish();
            return;
        }
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), playerView);
        controller.hide(WindowInsetsCompat.Type.systemBars());
        // The hidden bars come back for a moment when the user swipes from an edge.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!TextUtils.isEmpty(videoUrl)) {
            player = new ExoPlayer.Builder(this).build();
            // Passing true lets ExoPlayer request and release the audio focus itself.
            player.setAudioAttributes(AudioAttributes.DEFAULT, true);
            playerView.setPlayer(player);
            player.setMediaItem(MediaItem.fromUri(videoUrl));
            // Playback starts on its own once prepare has buffered enough.
            player.setPlayWhenReady(true);
            player.prepare();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            // Detaches the view before release, so it does not keep a released player.
            playerView.setPlayer(null);
            player.release();
            // Clearing the field makes a repeated onStop do nothing and lets onStart build a new
            // player.
            player = null;
        }
    }
}
