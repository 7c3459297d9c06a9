/*
 * Hides the spotlight, then passes the stored transcription to the view model's screen-capture
 * copy.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent

internal class SpotlightCopyAction(private val viewModel: AvatarViewModelImpl, private val transcription: String) {

    fun invoke() {
        viewModel.onAvatarEvent(BaseAvatarEvent.ClearToHidden)
        viewModel.copyScreenCaptureText(transcription)
    }
}
