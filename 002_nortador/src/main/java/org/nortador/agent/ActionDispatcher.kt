package org.nortador.agent

import kotlinx.serialization.json.JsonObject

/**
 * Hands out the agents available to one request.
 */
interface ActionDispatcher {
    /**
     * Null when no agent of that name is available.
     */
    suspend operator fun get(agentName: String): Agent?

    interface Agent {
        val version: String

        // Without params, the action is sent with none.
        suspend fun dispatchAction(action: String, params: JsonObject? = null)
    }
}
