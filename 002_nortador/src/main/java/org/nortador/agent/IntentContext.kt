package org.nortador.agent

/**
 * A null title renders a default text.
 */
interface IntentContext : ActionDispatcher, GetRequestId {
    suspend fun renderBlocked(title: String? = null)

    /**
     * Unlike the other overload, this one needs a title.
     */
    suspend fun renderBlocked(title: String, recommendations: suspend RecommendationsBuilder.() -> Unit)

    suspend fun renderError(title: String? = null)
}
