package org.nortador.sharedui.viewmodels.usecases

/**
 * Two non-suspending members: invoke, and setQuitRequestHandler, which stores nothing itself here
 * but takes a () -> Unit from the caller.
 */
interface QuitAppRequestUseCase {
    operator fun invoke()
    fun setQuitRequestHandler(quitRequestHandler: () -> Unit)
}
