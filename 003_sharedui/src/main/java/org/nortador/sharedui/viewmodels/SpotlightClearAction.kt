/*
 * Dismisses the spotlight by sending a clear-to-hidden event to the avatar view model.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent

internal class SpotlightClearAction(private val viewModel: AvatarViewModelImpl) {

    fun invoke() {
        viewModel.onAvatarEvent(BaseAvatarEvent.ClearToHidden)
    }
}
