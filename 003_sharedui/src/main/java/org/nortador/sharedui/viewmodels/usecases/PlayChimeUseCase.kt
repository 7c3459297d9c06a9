package org.nortador.sharedui.viewmodels.usecases

/**
 * Three suspending chime calls that must run inside a coroutine; unlike its neighbours, this
 * interface has no invoke operator.
 */
interface PlayChimeUseCase {
    suspend fun playMenuChime()

    suspend fun playErrorChime()

    suspend fun playListeningStartChime()
}
