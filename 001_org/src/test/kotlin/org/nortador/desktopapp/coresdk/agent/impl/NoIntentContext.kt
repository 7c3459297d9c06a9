package org.nortador.desktopapp.coresdk.agent.impl

import org.nortador.agent.ActionDispatcher
import org.nortador.agent.IntentContext
import org.nortador.agent.RecommendationsBuilder

/** An intent context that renders nothing, for agent tests that look only at what the agent does. */
internal object NoIntentContext : IntentContext {
    /**
     * This is a fixed request id; tests comparing request ids expect this value.
     */
    override val requestId = "request-1"
    /**
     * No other agent is ever found, so agents that look one up get null.
     */
    override suspend fun get(agentName: String): ActionDispatcher.Agent? = null
    override suspend fun renderBlocked(title: String?) = Unit
    override suspend fun renderBlocked(title: String, recommendations: suspend RecommendationsBuilder.() -> Unit) = Unit
    override suspend fun renderError(title: String?) = Unit
}
