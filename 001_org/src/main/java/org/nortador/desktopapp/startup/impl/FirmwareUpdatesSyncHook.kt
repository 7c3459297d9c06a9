package org.nortador.desktopapp.startup.impl

import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.service.FirmwareUpdateService
import org.nortador.desktopapp.startup.Hook
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase

/**
 * Checks for new dongle and remote firmware every scheduleInMs, and at once when a dongle
 * connects. Both the app config and the remote feature flag must enable firmware updates.
 */
class FirmwareUpdatesSyncHook(
    private val config: StageConfig,
    private val remoteConfig: RemoteConfig,
    private val firmwareUpdateService: FirmwareUpdateService,
    private val observeDongleConnectionStateUseCase: ObserveDongleConnectionStateUseCase,
    scheduleInMs: Long,
) : Hook(scheduleInMs) {

    override suspend fun internalInitialize() {
        // A connecting dongle cuts the wait short, so its firmware is checked at once instead of
        // after scheduleInMs.
        observeDongleConnectionStateUseCase.isDongleConnected.collect { connected ->
            if (connected) {
                interruptDelay()
            }
        }
    }

    override suspend fun internalExecute() {
        // A missing remote config counts as disabled, since null == true is false.
        val enabled = config.applicationConfig.enableFirmwareUpdateChecks &&
            remoteConfig.get()?.enableFirmwareUpdate == true
        // The current value is read again because the dongle may have been unplugged before this
        // run.
        if (!enabled || !observeDongleConnectionStateUseCase.isDongleConnected.value) {
            return
        }
        firmwareUpdateService.checkForUpdates()
    }
}
