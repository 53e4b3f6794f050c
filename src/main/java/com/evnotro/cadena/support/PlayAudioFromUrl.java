/*
 * Starts playback of an audio URL through the shared player manager, then fades in the toolbar
 * player control of the hosting screen. The context must be a HomeActivity, because the toolbar
 * control is fetched by casting it.
 */
package com.evnotro.cadena.support;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralvonor.commons.utils.AnalyticsHelper;
import com.ralvonor.playermanager.main.support.PlayerItem;
import com.ralvonor.playermanager.main.support.PlayerManager;
import com.evnotro.cadena.R;
import com.evnotro.cadena.ui.HomeActivity;

public class PlayAudioFromUrl {

    private final Context mContext;

    public PlayAudioFromUrl(Context context) {
        this.mContext = context;
    }

    public void playAudio(String url) {
        playAudioFromUrl(url);
    }

    private void playAudioFromUrl(String url) {
        PlayerItem playerItem = new PlayerItem(url.split("/")[url.split("/").length - 1],
                mContext.getString(R.string.EVENT_ACTION_AUDIO_PLAY) + "." + AnalyticsHelper.beautifyString(url),
                mContext.getString(R.string.EVENT_LABEL_PLAY_AUDIO) + " " + AnalyticsHelper.beautifyString(url),
                mContext.getString(R.string.EVENT_ACTION_AUDIO_STOP) + "." + AnalyticsHelper.beautifyString(url),
                mContext.getString(R.string.EVENT_LABEL_STOP_AUDIO) + " " + AnalyticsHelper.beautifyString(url), url);
        PlayerManager.getInstance(mContext).play(playerItem);

        final RelativeLayout toolbarControl = ((HomeActivity) mContext).getToolbarControl();
        // The control animates to full opacity, but it is only set to VISIBLE when the fade ends,
        // through the listener below.
        toolbarControl.animate().alpha(1f)
                .setListener(new ToolBarControlAnimatorListener(toolbarControl));
    }

    private static class ToolBarControlAnimatorListener extends AnimatorListenerAdapter {
        private final RelativeLayout toolbarControl;

        public ToolBarControlAnimatorListener(RelativeLayout toolbarControl) {
            this.toolbarControl = toolbarControl;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            toolbarControl.setVisibility(View.VISIBLE);
        }
    }
}
