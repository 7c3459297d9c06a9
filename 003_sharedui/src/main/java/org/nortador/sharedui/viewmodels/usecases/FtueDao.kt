/*
 * Holds the current Ftue State as a StateFlow that update replaces; Completed is one such State.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.StateFlow

interface FtueDao {
    val state: StateFlow<State>

    fun update(state: State)

    sealed interface State
}
