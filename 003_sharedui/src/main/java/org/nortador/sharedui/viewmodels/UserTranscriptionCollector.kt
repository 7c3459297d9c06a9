/*
 * Shows each user transcription as a user-transcript avatar event, with its transcript capitalized
 * and its request id passed along positionally.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.utils.capitalize
import org.nortador.sharedui.viewmodels.usecases.UserTranscription

/**
 *  Collects user input transcriptions flow and updates the viewmodel with the result.
 */
internal class UserTranscriptionCollector(
    private val viewModel: AvatarViewModelImpl

) : FlowCollector<UserTranscription> {

    override suspend fun emit(value: UserTranscription) {
        // One event is sent for each emitted transcription, with no filtering, so repeated
        // transcripts each reach the view model.
        viewModel.onAvatarEvent(
            BaseAvatarEvent.UserTranscriptReceived(
                value.transcript.capitalize(), value.requestId
            )
        )
    }

}
