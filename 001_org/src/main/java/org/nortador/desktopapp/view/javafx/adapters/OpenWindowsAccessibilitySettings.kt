package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.OpenAccessibilitySettings

class OpenWindowsAccessibilitySettings(
    private val desktopWrapper: DesktopWrapper,
) : OpenAccessibilitySettings {
    override fun invoke() {
        // The command and its arguments are passed as separate strings and run as a process.
        ProcessBuilder("control.exe", "/name", "Microsoft.EaseOfAccessCenter").start()
    }
}
