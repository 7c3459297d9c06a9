/*
 * Suspending use case that starts the USB driver installer, so it must be called from a coroutine.
 */
package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller
import org.nortador.sharedui.viewmodels.usecases.OpenInstallDriver

class OpenInstallDriverImpl(
    private val usbDriverInstaller: USBDriverInstaller
) : OpenInstallDriver {
    override suspend fun invoke() {
        // The lambda handed to install returns false on every call.
        usbDriverInstaller.install { false }
    }
}
