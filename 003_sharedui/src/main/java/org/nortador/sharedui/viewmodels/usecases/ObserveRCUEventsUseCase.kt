package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.Flow

interface ObserveRCUEventsUseCase {
    /**
     * Observe the Remote Control Unit (RCU) events.
     */
    val rcuEvents: Flow<RCUEvent>
}
