package com.ralvonor.playermanager.main.pip.delegates

import android.app.PendingIntent
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ralvonor.playermanager.R

/**
 * Builds the play/pause action of the picture-in-picture window and turns its broadcasts into
 * [pipAction] values while the receiver is registered.
 */
class PipActionsDelegate(private val context: Context) {

    private var _pipAction = MutableLiveData<PlayerActions>()

    val pipAction: LiveData<PlayerActions>
        get() = _pipAction

    private var receiver: BroadcastReceiver? = null

    enum class PlayerActions { PLAY, PAUSE }

    /**
     * Each registration starts a new [pipAction], so an observer added on entering PiP again gets
     * neither the last action nor a second copy of each new one.
     */
    fun registerReceiver(): PipActionsDelegate {
        if (receiver == null) {
            _pipAction = MutableLiveData()
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    intent.getStringExtra(EXTRA_CONTROL)?.let { _pipAction.value = PlayerActions.valueOf(it) }
                }
            }
            val filter = IntentFilter(ACTION_PIP_CONTROL)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
        }
        return this
    }

    fun clearReceiver() {
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
    }

    companion object {
        const val ACTION_PIP_CONTROL = "com.ralvonor.playermanager.PIP_CONTROL"
        const val EXTRA_CONTROL = "control"

        /**
         * One action: pause while playing, play otherwise.
         */
        fun createPipAction(context: Context, isPlaying: Boolean): List<RemoteAction> {
            val action = if (isPlaying) PlayerActions.PAUSE else PlayerActions.PLAY
            val icon = if (isPlaying) R.drawable.ic_pip_pause else R.drawable.ic_pip_play
            val title = context.getString(if (isPlaying) R.string.pip_pause else R.string.pip_play)
            val intent = Intent(ACTION_PIP_CONTROL).setPackage(context.packageName)
                .putExtra(EXTRA_CONTROL, action.name)
            val pendingIntent = PendingIntent.getBroadcast(context, action.ordinal, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            return listOf(RemoteAction(Icon.createWithResource(context, icon), title, title, pendingIntent))
        }
    }
}
