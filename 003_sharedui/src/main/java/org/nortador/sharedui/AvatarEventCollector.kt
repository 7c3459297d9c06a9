/*
 * Forwards every avatar event it receives, unchanged, to the app's avatar view model, one call per
 * emission.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent

internal class AvatarEventCollector(
    private val app: SoloDesktopApplicationBase,
) : FlowCollector<BaseAvatarEvent> {
    override suspend fun emit(value: BaseAvatarEvent) {
        app.avatarViewModel.onAvatarEvent(value)
    }
}
