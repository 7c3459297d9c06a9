package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI

import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.OpenAccessibilitySettings

class OpenWindowsAccessibilitySettings(
    private val desktopWrapper: DesktopWrapper,
) : OpenAccessibilitySettings {
    override fun invoke() {
        // The string is passed to URI as it stands, not run as a command.
        desktopWrapper.browse(URI("control.exe /name Microsoft.EaseOfAccessCenter"))
    }
}
