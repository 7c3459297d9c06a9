/*
 * Opens the browser extension download page named in the application configuration through the
 * desktop wrapper.
 */
package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.OpenGetBrowserExtensionPage

class OpenGetBrowserExtensionPageImpl(
    private val desktopWrapper: DesktopWrapper,
    private val stageConfig: StageConfig
) : OpenGetBrowserExtensionPage {
    override fun invoke() {
        // The URI constructor throws URISyntaxException on a malformed address, and that exception
        // reaches the caller.
        desktopWrapper.browse(URI(stageConfig.applicationConfig.chromeExtensionDownloadPage))
    }
}
