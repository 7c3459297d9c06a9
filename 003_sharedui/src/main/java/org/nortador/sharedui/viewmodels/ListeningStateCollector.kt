/*
 * Maps each listening on/off flag from the flow to either a listening-started or a
 * listening-stopped avatar event on the view model.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent

/**
 *  Collects listening state boolean flow and updates the viewmodel with the result.
 */
internal class ListeningStateCollector(
    private val viewModel: AvatarViewModelImpl

) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        // On true, audio ducking and the start chime run before the started event reaches the view
        // model; on false, only the stopped event is sent.
        if(value) {
            viewModel.duckUseCase.duck()
            viewModel.playChimeUseCase.playListeningStartChime()
            viewModel.onAvatarEvent(BaseAvatarEvent.AudioListeningStarted)
        } else {
            viewModel.onAvatarEvent(BaseAvatarEvent.AudioListeningStopped)
        }
    }

}
