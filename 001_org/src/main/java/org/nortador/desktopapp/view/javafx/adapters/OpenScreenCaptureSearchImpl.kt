/*
 * Opens a caller-supplied search address through the desktop wrapper and logs any failure instead
 * of throwing it.
 */
package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI
import mu.KotlinLogging
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.OpenScreenCaptureSearch

class OpenScreenCaptureSearchImpl(
    private val desktopWrapper: DesktopWrapper
) : OpenScreenCaptureSearch {

    private val logger = KotlinLogging.logger {}
    override fun invoke(url: String) {
        // runCatching covers both parsing the URI and browsing, so a malformed url or a failing
        // browse is logged and the call returns normally.
        runCatching {
            desktopWrapper.browse(URI(url))
        }.onFailure { e ->
            logger.error(e) {
                "Error opening Google Images search"
            }
        }
    }
}
