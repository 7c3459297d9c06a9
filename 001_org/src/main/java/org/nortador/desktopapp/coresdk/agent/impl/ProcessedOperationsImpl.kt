/*
 * Publishes each recorded operation to the shared flow supplied at construction, and lets callers
 * collect that flow either whole or without one agent's own entries. The listen calls suspend for
 * as long as they collect, and a shared flow's collect does not complete on its own, so they
 * return only when cancelled.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.ProcessedOperation
import org.nortador.desktopapp.coresdk.agent.ProcessedOperations

/**
 * Internal implementation.
 */
class ProcessedOperationsImpl constructor(
    private val _operationsStream: MutableSharedFlow<ProcessedOperation>
) : ProcessedOperations {

    override suspend fun record(agent: DesktopAppAgent, requestId: String) {
        // Whether emit suspends depends on the buffer and replay settings of the injected flow.
        _operationsStream.emit(ProcessedOperation(agent, requestId))
    }

    override suspend fun listen(callback: (ProcessedOperation) -> Unit) {
        _operationsStream.collect(callback)
    }

    /**
     * Listens but filters out the current agent
     */
    override suspend fun listen(agentName: String, callback: (ProcessedOperation) -> Unit) {
        // For example, listen("ReminderAgent", cb) skips operations recorded by that agent and
        // passes on all others.
        _operationsStream.filter { it.agent.agentName != agentName }.collect(callback)
    }
}
