/*
 * Bridges the firmware-update use case to desktop services: the update-notice flow comes from the
 * update service, device update events come from the USB provider, and update requests go to the
 * update manager.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.Flow
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.service.FirmwareUpdateService
import org.nortador.desktopapp.service.rcu.FirmwareUpdateManager
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase

class FirmwareUpdatedUseCaseImpl(
  private val firmwareUpdateService: FirmwareUpdateService,
  private val firmwareUpdateManager: FirmwareUpdateManager,
  private val usbProvider: USBProvider,
) : FirmwareUpdatedUseCase {
  override val notifyUserOfUpdate: Flow<Boolean> = firmwareUpdateService.notifyUserOfUpdate
  /**
   * This is a getter, so the provider's property is read on each access, while notifyUserOfUpdate
   * is captured once at construction.
   */
  override val events: Flow<SoloAvatarEvent> get() = usbProvider.rcuFirmwareUpdate
  override suspend fun updateFirmware() {
    firmwareUpdateManager.updateDevicesFirmware()
  }
}
