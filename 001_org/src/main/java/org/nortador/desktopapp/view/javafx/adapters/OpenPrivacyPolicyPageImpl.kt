/*
 * Opens a fixed privacy policy address through the desktop wrapper; the address is a constant, not
 * read from configuration.
 */
package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.OpenPrivacyPolicyPage

class OpenPrivacyPolicyPageImpl(
    private val desktopWrapper: DesktopWrapper
) : OpenPrivacyPolicyPage {
    override fun invoke() {
        desktopWrapper.browse(URI("https://www.vendor.example/privacy-policy"))
    }
}
