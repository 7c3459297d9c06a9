/*
 * Wraps an upstream flow of agent record sets so that each collect routes every set through
 * AgentRecordSetCollector, which adds the render agent's record.
 */
package org.nortador.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.core.model.AgentRecord

class AgentRecordSetFlow(
    private val upstream : Flow<Set<AgentRecord>>,
    private val core : BaseClientCore
) : Flow<Set<AgentRecord>> {
    override suspend fun collect(collector: FlowCollector<Set<AgentRecord>>) {
        upstream.collect(AgentRecordSetCollector(collector, core))
    }
}
