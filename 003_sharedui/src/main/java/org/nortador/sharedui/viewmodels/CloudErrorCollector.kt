/*
 * Turns each emitted cloud error into an error-response event on the avatar view model, then plays
 * the error chime.
 */
package org.nortador.sharedui.viewmodels

import java.util.UUID

import kotlinx.coroutines.flow.FlowCollector

import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.utils.capitalize

internal class CloudErrorCollector(
    private val viewModel: AvatarViewModelImpl,
) : FlowCollector<Pair<String, ErrorNotificationOption?>> {

    override suspend fun emit(value: Pair<String, ErrorNotificationOption?>) {
        // The message is capitalized, each event gets a fresh random request id, and a null option
        // becomes an empty list.
        viewModel.onAvatarEvent(
            BaseAvatarEvent.CloudErrorResponseReceived(
                errorMessage = value.first.capitalize(),
                requestId = UUID.randomUUID().toString(),
                errorNotificationOptions = listOfNotNull(value.second),
            )
        )
        viewModel.playChimeUseCase.playErrorChime()
    }
}
