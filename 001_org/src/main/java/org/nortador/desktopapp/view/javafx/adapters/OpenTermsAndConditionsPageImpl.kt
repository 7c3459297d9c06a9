/*
 * Opens a fixed terms-and-conditions web address in the system browser through the desktop wrapper
 * each time it is invoked.
 */
package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI

import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.OpenTermsAndConditionsPage

class OpenTermsAndConditionsPageImpl(
    private val desktopWrapper: DesktopWrapper,
) : OpenTermsAndConditionsPage {
    override fun invoke() {
        desktopWrapper.browse(URI("https://www.acme.example/terms-conditions"))
    }
}
