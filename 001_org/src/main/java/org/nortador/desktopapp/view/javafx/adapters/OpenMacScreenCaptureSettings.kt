/*
 * Opens the macOS security preferences at the screen capture privacy pane by handing a system
 * preferences URI to the desktop wrapper.
 */
package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.OpenScreenCaptureSettings

class OpenMacScreenCaptureSettings(
    private val desktopWrapper: DesktopWrapper
) : OpenScreenCaptureSettings {
    override operator fun invoke() {
        desktopWrapper.browse(
            URI("x-apple.systempreferences:com.apple.preference.security?Privacy_ScreenCapture")
        )
    }
}
