/*
 * Opens the configured server's diagnostics page in the system browser through DesktopWrapper.
 */
package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.OpenDiagnosticPage

class OpenDiagnosticPageImpl(
    private val config: StageConfig,
    private val desktopWrapper: DesktopWrapper,
) : OpenDiagnosticPage {

    override operator fun invoke() {
        with(config.applicationConfig) {
            desktopWrapper.browse(URI("http://$serverHost:$serverPort/diagnostics"))
        }
    }
}
