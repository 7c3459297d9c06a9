package org.nortador.sharedui.viewmodels.usecases

/**
 * Single-method fun interface; callers write useCase() and the implementation decides what
 * happens.
 */
fun interface OpenHelpUseCase {
    operator fun invoke()
}
