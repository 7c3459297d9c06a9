package org.nortador.sharedui.viewmodels.usecases

/**
 * Fun interface whose invoke takes one Boolean, changeRegion, which is passed to the
 * implementation.
 */
fun interface OpenLogoutPage {
    operator fun invoke(changeRegion: Boolean)
}
