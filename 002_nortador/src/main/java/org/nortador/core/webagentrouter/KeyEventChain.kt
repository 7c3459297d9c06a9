package org.nortador.core.webagentrouter

import org.nortador.agent.KeyEventContext

/**
 * Provides a means to optionally intercept an incoming key event operation.
 */
interface KeyEventChain : KeyEventContext, MessageChain {
    /**
     * Null keyCode or keyAction keep the values of the incoming key event.
     */
    suspend fun proceed(keyCode: String? = null, keyAction: String? = null)
}
