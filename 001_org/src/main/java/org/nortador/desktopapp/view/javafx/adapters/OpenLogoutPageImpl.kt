/*
 * Opens the OAuth2 logout address through the desktop wrapper, passing the caller's changeRegion
 * flag to the helper that builds it.
 */
package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.OpenLogoutPage

class OpenLogoutPageImpl(
    private val desktopWrapper: DesktopWrapper,
    private val oAuth2Helper: OAuth2Helper
) : OpenLogoutPage {
    override fun invoke(changeRegion: Boolean) {
        // A malformed address throws URISyntaxException to the caller.
        desktopWrapper.browse(URI(oAuth2Helper.getLogoutUrl(changeRegion)))
    }
}
