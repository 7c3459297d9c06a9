package org.nortador.sharedui.viewmodels.usecases

/**
 * No-argument fun interface; the operator modifier allows plain call syntax on an instance.
 */
fun interface OpenLoginPage {
    operator fun invoke()
}
