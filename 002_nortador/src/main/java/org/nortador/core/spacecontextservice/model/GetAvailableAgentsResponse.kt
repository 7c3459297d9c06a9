/*
 * Serializable response usable directly as a Map, delegating all Map calls to agents.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable
import org.nortador.agent.model.AgentMetadata

@Serializable
data class GetAvailableAgentsResponse(
    private val agents: Map<String, AgentMetadata>
): Map<String, AgentMetadata> by agents
