package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.Flow

/**
 * Exposes operationFlow for collectors and notifyOperation for callers that send a Quit or Restart
 * Operation.
 */
interface QuitOrRestartBroadcastUseCase {
    val operationFlow: Flow<Operation>
    fun notifyOperation(operation: Operation)
}
