/*
 * Holds InternalFTUEState in a StateFlow, with markAsShown as the only mutating call.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.StateFlow

interface ObserveFTUEStateUseCase {
    val ftueState: StateFlow<InternalFTUEState>

    fun markAsShown()
}
