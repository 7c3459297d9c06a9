package org.nortador.sharedui.viewmodels.usecases

/**
 * Fun interface with a no-argument, non-suspending invoke that returns Unit.
 */
fun interface OpenSupportInformationPage {
    operator fun invoke()
}
