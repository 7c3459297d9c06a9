package org.nortador.sharedui.viewmodels.usecases

/**
 * Fun interface whose invoke suspends, so it must be called from a coroutine or another suspend
 * function.
 */
fun interface OpenInstallDriver {
    suspend operator fun invoke()
}
