/*
 * Shows each text-to-speech play request as a cloud response avatar event, capitalizing its text
 * and keeping its request id.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.utils.capitalize
import org.nortador.sharedui.viewmodels.usecases.TextToSpeechPlayRequest

/**
 *  Collects text to speech flow and updates the viewmodel with the result.
 */
internal class TextToSpeechCollector(
    private val viewModel: AvatarViewModelImpl
) : FlowCollector<TextToSpeechPlayRequest> {

    override suspend fun emit(value: TextToSpeechPlayRequest) {
        // Capitalization happens here, so the event carries the adjusted text rather than the raw
        // request text.
        viewModel.onAvatarEvent(
            BaseAvatarEvent.CloudResponseReceived(
                value.text.capitalize(), requestId = value.requestId
            )
        )
    }

}
