/*
 * Contract for agent records: observers read current sets through state flows, while updates
 * arrive as batches of context messages.
 */
package org.nortador.desktopapp.coresdk.agent

import kotlinx.coroutines.flow.StateFlow
import org.nortador.core.model.AgentRecord
import org.nortador.core.model.ForegroundAgents

interface AgentRepository {
    val agentStream: StateFlow<Set<AgentRecord>>
    val foregroundAgentStream: StateFlow<ForegroundAgents>
    fun updateAgentData(agentInfo: Collection<ContextMessage>)
}
