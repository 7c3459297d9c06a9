/*
 * Pushes each emitted avatar state into the solo container.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData

internal class AvatarStateCollector(
    private val app: SoloDesktopApplicationBase,
) : FlowCollector<AvatarStateData> {
    override suspend fun emit(value: AvatarStateData) {
        // The cast throws a ClassCastException unless the emitted state is a SoloAvatarStateData.
        app.soloContainer.changeState(value as SoloAvatarStateData)
    }
}
