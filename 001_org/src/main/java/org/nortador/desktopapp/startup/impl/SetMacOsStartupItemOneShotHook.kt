package org.nortador.desktopapp.startup.impl

import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.startup.Hook
import org.nortador.sharedui.viewmodels.usecases.ObserveMacOsStartupItemNotificationUseCase

/**
 * Runs once per start: on macOS it sets the notice about the app's startup item, which the avatar
 * then shows.
 */
class SetMacOsStartupItemOneShotHook(
    private val observeMacOsStartupItemNotificationUseCase: ObserveMacOsStartupItemNotificationUseCase,
) : Hook(0, oneShot = true) {

    /**
     * On other hosts this single run changes nothing, and oneShot keeps it from running again.
     */
    override suspend fun internalExecute() {
        if (HostOS.hostOs.isMacOS()) {
            observeMacOsStartupItemNotificationUseCase.update(true)
        }
    }
}
