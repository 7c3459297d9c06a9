package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.Flow

/**
 * Observes whether the platform is currently listening.
 *
 * The state is emitted as a Flow<Boolean>.
 */
interface ObserveListeningUseCase {
    /**
     * A plain Flow, so it has no current value to read without collecting.
     */
    val isListening: Flow<Boolean>
}
