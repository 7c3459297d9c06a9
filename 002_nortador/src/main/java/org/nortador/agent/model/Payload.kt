package org.nortador.agent.model

import kotlinx.serialization.Serializable

/**
 * What a message carries; the JSON "type" field names the kind (AGENT_OPERATION, RENDER_ALERT,
 * RENDER_EVENT, RENDER_RECOMMENDATIONS, RENDER_CONFIRMATION).
 */
@Serializable
sealed interface Payload
