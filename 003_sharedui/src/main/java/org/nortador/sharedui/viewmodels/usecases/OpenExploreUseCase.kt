package org.nortador.sharedui.viewmodels.usecases

/**
 * Fun interface with a no-argument invoke, so an instance is called as explore().
 */
fun interface OpenExploreUseCase {
    operator fun invoke()
}
