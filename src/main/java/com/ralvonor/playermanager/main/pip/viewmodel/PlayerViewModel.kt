/*
 * Converts player playing-state callbacks into UiModel events published through LiveData, so an
 * observer of model sees each isPlaying change.
 */
package com.ralvonor.playermanager.main.pip.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.exoplayer2.Player

class PlayerViewModel : ViewModel() {

    private val _model = MutableLiveData<UiModel>()

    val model: LiveData<UiModel>
        get() = _model

    /**
     * Each call builds a new listener that emits nothing until added to a player; it sets value,
     * so callbacks must come on the main thread.
     */
    fun playerEvents() = object : Player.Listener {

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            super.onIsPlayingChanged(isPlaying)

            _model.value = UiModel.OnIsPlayingChanged(isPlaying)
        }

    }

    sealed class UiModel {

        data class OnIsPlayingChanged(val isPlaying: Boolean) : UiModel()

    }

}
