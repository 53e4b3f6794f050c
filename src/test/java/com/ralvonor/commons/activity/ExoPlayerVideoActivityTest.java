/*
 * Checks that a video intent, built the way the chat builds it, resolves to ExoPlayerVideoActivity
 * and that the activity then plays the given URL. The intent's action and its single extra key are
 * both the INTENT_VIDEO string, so the manifest filter and the activity's extra lookup have to
 * agree on that one resource.
 */
package com.ralvonor.commons.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.ralvonor.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerVideoActivityTest {

    private static final String URL = "https://chat.example/media/video.mp4";

    @Test
    public void chatVideoIntentPlaysItsUrl() {
        Application app = RuntimeEnvironment.getApplication();
        // Built as ChatMessageItemListener.openWebVideoActivity builds it.
        Intent openVideo = new Intent(app.getString(R.string.INTENT_VIDEO));
        Bundle bundle = new Bundle();
        bundle.putString(app.getString(R.string.INTENT_VIDEO), URL);
        openVideo.putExtras(bundle);

        // Resolving with flags 0 goes through the manifest's intent filters, so a missing or
        // changed filter fails here.
        ResolveInfo info = app.getPackageManager().resolveActivity(openVideo, 0);
        assertNotNull(info);
        assertEquals(ExoPlayerVideoActivity.class.getName(), info.activityInfo.name);

        ActivityController<ExoPlayerVideoActivity> controller =
                Robolectric.buildActivity(ExoPlayerVideoActivity.class, openVideo).setup();
        PlayerView playerView = controller.get().findViewById(R.id.video_player_view);
        Player player = playerView.getPlayer();
        // localConfiguration holds the item's URI; playWhenReady only shows that playback was
        // requested, not that it has started.
        assertEquals(Uri.parse(URL), player.getCurrentMediaItem().localConfiguration.uri);
        assertTrue(player.getPlayWhenReady());
        // Runs pause, stop and destroy so the activity's lifecycle ends within the test.
        controller.pause().stop().destroy();
    }
}
