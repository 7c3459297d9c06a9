/*
 * Adapts an OpenGetBrowserExtensionPage use case into a plain no-argument function that avatar
 * events can hold.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.viewmodels.usecases.OpenGetBrowserExtensionPage

internal class OpenGetBrowserExtensionPageFunction(private val target: OpenGetBrowserExtensionPage) : Function0<Unit> {
    override fun invoke() {
        target()
    }
}
