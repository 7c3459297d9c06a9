package org.nortador.sharedui.viewmodels.usecases

/**
 * Fun interface whose invoke takes nothing and returns Unit.
 */
fun interface OpenTermsAndConditionsPage {
    operator fun invoke()
}
