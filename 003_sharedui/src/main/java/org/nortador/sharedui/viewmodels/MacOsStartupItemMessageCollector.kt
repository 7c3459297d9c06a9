/*
 * Shows the macOS startup-item message each time the collected flow emits true. False values are
 * ignored, so this collector never hides the message.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

internal class MacOsStartupItemMessageCollector(private val viewModel: AvatarViewModelImpl) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            viewModel.onAvatarEvent(SoloAvatarEvent.MacOsStartupItemMessage)
        }
    }
}
