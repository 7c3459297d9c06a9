/*
 * Serializes params with format's serializer for T and dispatches them as a RENDER action to the
 * agent registered under RenderAgent.AGENT_NAME.
 */
@file:JvmName("RenderAgentKt")

package org.nortador.core.render

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import org.nortador.agent.ActionDispatcher

public suspend inline fun <reified T> ActionDispatcher.dispatchRender(
    params: T,
    format: Json
) {
    // Fails with IllegalStateException when no agent is registered under that name.
    val agent = get(RenderAgent.AGENT_NAME) ?: error("Render not available")
    // The cast throws ClassCastException unless params encode to a JSON object rather than a
    // primitive or array.
    agent.dispatchAction(
        RenderAgent.ACTION_RENDER,
        format.encodeToJsonElement(format.serializersModule.serializer(), params) as JsonObject
    )
}
