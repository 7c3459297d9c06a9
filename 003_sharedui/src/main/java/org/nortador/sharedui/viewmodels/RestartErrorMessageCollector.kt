/*
 * Shows the restart error message each time the collected flow emits true. False values do nothing
 * and never hide the message.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

internal class RestartErrorMessageCollector(val viewModel: AvatarViewModelImpl) :
    FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        if (value) {
            viewModel.onAvatarEvent(SoloAvatarEvent.RestartErrorMessage)
        }
    }
}
