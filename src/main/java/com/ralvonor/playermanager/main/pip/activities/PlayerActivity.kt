/*
 * Plays the video at the URL passed in the VIDEO_URL extra with an ExoPlayer, and moves into
 * picture-in-picture when the user presses back or leaves the app while it plays. Lifecycle
 * callbacks build and release the player, keeping position, window and play-when-ready across
 * rebuilds: API 24+ uses start/stop, older versions resume/pause. The activity also listens to the
 * shared PlayerManager, pausing this player when the manager reports playing and stopping the
 * manager when this player goes into PiP or resumes from a PiP action. Play and pause buttons in
 * the PiP window come from PipActionsDelegate, whose observed actions drive the player.
 */
package com.ralvonor.playermanager.main.pip.activities

import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.ralvonor.playermanager.databinding.ActivityPlayerBinding
import com.ralvonor.playermanager.main.interfaces.PlayerStateListener
import com.ralvonor.playermanager.main.pip.delegates.PipActionsDelegate
import com.ralvonor.playermanager.main.pip.extensions.hasPipPermission
import com.ralvonor.playermanager.main.pip.extensions.hasPipSupport
import com.ralvonor.playermanager.main.pip.viewmodel.PlayerViewModel
import com.ralvonor.playermanager.main.support.PlayerManager
import com.ralvonor.playermanager.main.support.PlayerState
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.util.Util

class PlayerActivity : AppCompatActivity(), PlayerStateListener {

    private lateinit var binding: ActivityPlayerBinding
    /**
     * These three fields are written by releasePlayer and read by initializePlayer, so a rebuilt
     * player resumes where the released one stopped; the first build starts at window 0, position
     * 0 and plays when ready.
     */
    private var playWhenReady = true
    private var currentWindow = 0
    private var playbackPosition: Long = 0
    private var player: ExoPlayer? = null
    private var currentVideoURL = ""
    private val isPlaying: Boolean
        get() = this.player?.isPlaying ?: false
    private var isPIPModeEnabled = true

    private val viewModel: PlayerViewModel by viewModels()
    private val pipActionsDelegate: PipActionsDelegate by lazy { PipActionsDelegate(this) }

    companion object {
        const val VIDEO_URL = "VIDEO_URL"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra becomes an empty string, which makes initializePlayer finish the
        // activity.
        this.currentVideoURL = intent.getStringExtra(VIDEO_URL).orEmpty()
        viewModel.model.observe(this, ::updateUI)
        PlayerManager.getInstance(this).addPlayerStateListener(this)
    }

    private fun removeAudioPlayerListener() {
        PlayerManager.getInstance(this).removePlayerStateListener(this)
    }

    /*
        Listener when pressing the back button
     */
    override fun onBackPressed() {
        // PiP is tried only on API 24+ devices that report the PiP feature; otherwise back behaves
        // normally and the activity stops listening to PlayerManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && packageManager
                .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
            && isPIPModeEnabled
        ) {
            enterPIPMode(true)
        } else {
            super.onBackPressed()
            removeAudioPlayerListener()
        }
    }

    private fun enterPIPMode(isBackPressed: Boolean) {
        // From back, a paused player, missing support or missing permission all finish the
        // activity; from onUserLeaveHint the same cases do nothing and the activity just goes to
        // the background.
        if (isPlayerActivityAndHasPipSupport() && isPlaying) {
            if (hasPipPermissionEnabled()) {
                enterPictureInPictureMode(updatePipParams())
            } else if (isBackPressed) {
                removeAudioPlayerListener()
                finish()
            }
        } else if (isBackPressed) {
            removeAudioPlayerListener()
            finish()
        }
    }
    /*
        Listener when switching from one application to another
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        enterPIPMode(false)
    }

    private fun updateUI(model: PlayerViewModel.UiModel) {
        when (model) {
            is PlayerViewModel.UiModel.OnIsPlayingChanged -> if (isPlayerActivityAndHasPipSupport() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.setPictureInPictureParams(updatePipParams())
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Example: on API 24+ onStart builds the player and onResume skips because player is set;
        // below 24 onStart skips and onResume builds it.
        if (isNougatOrAbove()) {
            initializePlayer()
        }
    }

    override fun onResume() {
        super.onResume()

        // The null check also covers API 24+ when onStart returned early, though then
        // currentVideoURL is empty and this call finishes the activity again.
        if (!isNougatOrAbove() || player == null) {
            initializePlayer()
        }
    }

    override fun onPause() {
        super.onPause()

        if (!isNougatOrAbove()) {
            releasePlayer()
        }
    }

    override fun onStop() {
        super.onStop()

        if (isNougatOrAbove()) {
            releasePlayer()
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        when {
            isInPictureInPictureMode -> {
                pipActionsDelegate.run {
                    registerReceiver().let {
                        // PLAY stops the shared PlayerManager first so only this player is heard.
                        it.pipAction.observe(this@PlayerActivity) { action ->
                            when (action) {
                                PipActionsDelegate.PlayerActions.PLAY -> {
                                    PlayerManager.getInstance(this@PlayerActivity).stop()
                                    player?.play()
                                }
                                PipActionsDelegate.PlayerActions.PAUSE -> {
                                    player?.pause()
                                }
                                else -> {}
                            }
                        }
                    }
                }
            }

            else -> pipActionsDelegate.clearReceiver()
        }
        // Player controls are hidden inside the small PiP window and restored when it closes.
        binding.playerView.useController = !isInPictureInPictureMode
    }

    private fun isNougatOrAbove(): Boolean {
        return Util.SDK_INT >= Build.VERSION_CODES.N
    }

    private fun initializePlayer() {
        if (currentVideoURL.isEmpty()) {
            finish()
            return
        }
        player = ExoPlayer.Builder(this).build()

        binding.playerView.player = player

        val mediaItem: MediaItem = MediaItem.fromUri(currentVideoURL)
        player?.setMediaItem(mediaItem)
        player?.playWhenReady = playWhenReady
        player?.seekTo(currentWindow, playbackPosition)
        player?.prepare()
        // Registers the view model's listener so player events reach the view model, whose
        // observed model calls updateUI.
        player?.addListener(viewModel.playerEvents())
        // releasePlayer unregistered it; a duplicate is ignored.
        PlayerManager.getInstance(this).addPlayerStateListener(this)
    }

    private fun releasePlayer() {
        player?.let { exoPlayer ->
            playWhenReady = exoPlayer.playWhenReady
            playbackPosition = exoPlayer.currentPosition
            currentWindow = exoPlayer.currentWindowIndex

            PlayerManager.getInstance(this).setInPIP(false)
            removeAudioPlayerListener()

            exoPlayer.release()
        }
    }

    private fun isPlayerActivityAndHasPipSupport(): Boolean {
        return hasPipSupport()
    }

    private fun hasPipPermissionEnabled(): Boolean {
        return hasPipPermission()
    }

    private fun updatePipParams(): PictureInPictureParams {
        // If playing, the shared manager is stopped so it does not play alongside this video in
        // PiP.
        if (isPlaying) {
            PlayerManager.getInstance(this).stop()
        }
        return PictureInPictureParams.Builder()
            .setActions(PipActionsDelegate.createPipAction(this, isPlaying))
            .build()
    }

    override fun stateChanged(playerState: PlayerState?) {
        if (playerState != null) {
            // Any other or null state is ignored; only playing pauses this player so the two do
            // not overlap.
            if (playerState == PlayerState.playing) {
                player?.pause()
            }
        }
    }
}
