/*
 * Opens the teacher pairing page in the system browser. It asks the REST client for a pairing URI
 * built from the configured teacher portal base URL, then hands that URI to the desktop wrapper.
 * The work runs on a background coroutine, so invoke returns at once and any failure is only
 * logged.
 */
package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import mu.KotlinLogging

import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.OpenTeacherToolkitPage

class OpenTeacherToolkitPageImpl(
    private val desktopWrapper: DesktopWrapper,
    private val config: StageConfig,
    private val nortadorRestServicesClient: NortadorRestServicesClient
) : OpenTeacherToolkitPage {
    /**
     * The Default dispatcher keeps the network request off the caller's thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private val logger = KotlinLogging.logger {}

    override operator fun invoke() {
        scope.launch {
            // An exception from the URI lookup, from URI parsing of a malformed string or from
            // browse is caught here and logged with its stack trace.
            runCatching {
                val teacherPortalBaseUrl = config.environmentConfig.teacherPortalBaseUrl
                val pairingUri =
                    nortadorRestServicesClient.getPairingUri(teacherPortalBaseUrl)
                desktopWrapper.browse(URI(pairingUri))
            }.onFailure { logger.error(it) { "Error accessing Teacher Toolkit" } }
        }
    }
}
