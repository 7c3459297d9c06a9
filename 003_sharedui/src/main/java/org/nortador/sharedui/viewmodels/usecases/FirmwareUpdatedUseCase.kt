/*
 * Declares a Boolean update-notification flow, a SoloAvatarEvent stream, and a suspending call
 * that performs the firmware update.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.Flow
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

interface FirmwareUpdatedUseCase {
    val notifyUserOfUpdate: Flow<Boolean>
    val events: Flow<SoloAvatarEvent>
    suspend fun updateFirmware()
}
