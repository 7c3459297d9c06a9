package org.nortador.agent.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Carries "AGENT_OPERATION" as its Payload type discriminator.
 */
@Serializable
@SerialName("AGENT_OPERATION")
data class AgentOperation(
    val requestContext: RequestContext,
    val operation: Operation,
) : Payload
