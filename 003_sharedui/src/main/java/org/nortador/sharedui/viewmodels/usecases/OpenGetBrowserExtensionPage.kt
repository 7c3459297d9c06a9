package org.nortador.sharedui.viewmodels.usecases

/**
 * Functional contract with no arguments and no result, so any () -> Unit lambda converts to it.
 */
fun interface OpenGetBrowserExtensionPage {
    operator fun invoke()
}
