package org.nortador.agent

import kotlinx.serialization.json.JsonObject

/**
 * Recommended actions are added to what renderBlocked shows.
 */
interface RecommendationsBuilder {
    /**
     * Recommends an action of another agent.
     */
    fun addAction(target: ActionDispatcher.Agent, title: String, action: String, params: JsonObject? = null)

    /**
     * Recommends an action of the agent the intent was destined for.
     */
    fun addAction(title: String, action: String, params: JsonObject? = null)
}
