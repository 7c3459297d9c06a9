package org.nortador.core

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.core.model.AgentRecord
import org.nortador.core.model.asRecord

class AgentRecordSetCollector(
    private val downstream : FlowCollector<Set<AgentRecord>>,
    private val core : BaseClientCore
) : FlowCollector<Set<AgentRecord>> {
    override suspend fun emit(value: Set<AgentRecord>) {
        // Adds the render agent's record to every set. Set semantics drop it if already present.
        downstream.emit(value + core.renderAgent.asRecord())
    }
}
