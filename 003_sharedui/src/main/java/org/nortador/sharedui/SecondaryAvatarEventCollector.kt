/*
 * Forwards each avatar event to the app's avatar view model, exactly as AvatarEventCollector does,
 * merging both streams there.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent

internal class SecondaryAvatarEventCollector(
    private val app: SoloDesktopApplicationBase,
) : FlowCollector<BaseAvatarEvent> {
    override suspend fun emit(value: BaseAvatarEvent) {
        app.avatarViewModel.onAvatarEvent(value)
    }
}
