package org.nortador.agent.model

import kotlinx.serialization.Serializable

/**
 * availableAgents maps agent names to their metadata.
 */
@Serializable
data class RequestContext(
    val identity: Identity,
    val availableAgents: Map<String, AgentMetadata>,
    val requestId: String,
)

/**
 * Who the request is made for; message is the address of the requesting client.
 */
@Serializable
data class Identity(
    val locale: String? = null,
    val timezone: String? = null,
    val clientId: String? = null,
    val message: String? = null,
    val groups: List<String> = emptyList(),
)

/**
 * locations are the [Locator] addresses the agent is reachable at.
 */
@Serializable
data class AgentMetadata(
    val name: String,
    val version: String,
    val locations: List<String>,
)
