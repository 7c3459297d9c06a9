package org.nortador.core.webagentrouter

import kotlinx.serialization.json.JsonObject
import org.nortador.agent.IntentContext

/**
 * Provides a means to optionally intercept an incoming intent operation.
 */
interface IntentChain : IntentContext, MessageChain {
    /**
     * Null intent or params keep the incoming message's values; proceed and the render calls share
     * one single-use guard.
     */
    suspend fun proceed(intent: String? = null, params: JsonObject? = null)
}
