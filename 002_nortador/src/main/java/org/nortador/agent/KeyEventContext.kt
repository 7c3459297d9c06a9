package org.nortador.agent

/**
 * A null title renders a default text.
 */
interface KeyEventContext : ActionDispatcher, GetRequestId {
    suspend fun renderBlocked(title: String? = null)

    suspend fun renderError(title: String? = null)
}
