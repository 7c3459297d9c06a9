/*
 * Hides the spotlight, then opens a screen-capture search for the stored URL.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent

internal class SpotlightSearchAction(
    private val viewModel: AvatarViewModelImpl,
    private val url: String?,
) {

    fun invoke() {
        viewModel.onAvatarEvent(BaseAvatarEvent.ClearToHidden)
        // A null URL falls back to a fixed homepage address.
        viewModel.openScreenCaptureSearch(url ?: "https://homepage.example")
    }
}
