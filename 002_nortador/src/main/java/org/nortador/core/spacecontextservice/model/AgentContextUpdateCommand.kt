/*
 * Serializable command carrying a list of agent contexts, with action defaulting to the update
 * label.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

@Serializable
class AgentContextUpdateCommand(val action: String = "AGENT_CONTEXT_UPDATE", val contextData: List<AgentContext> )
