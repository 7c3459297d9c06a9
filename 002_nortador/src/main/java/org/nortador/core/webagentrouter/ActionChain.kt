package org.nortador.core.webagentrouter

import kotlinx.serialization.json.JsonObject
import org.nortador.agent.ActionContext

/**
 * Provides a means to optionally intercept an incoming action operation.
 */
interface ActionChain : ActionContext, MessageChain {
    /**
     * Null action or params keep the incoming message's values; only one of proceed may complete
     * per chain.
     */
    suspend fun proceed(action: String? = null, params: JsonObject? = null)
}
