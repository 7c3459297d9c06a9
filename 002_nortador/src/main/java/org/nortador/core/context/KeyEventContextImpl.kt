/*
 * Sends a blocked or error alert for a key event through the "Render" dispatcher, tagged
 * KEY_EVENT_BLOCKED or KEY_EVENT_ERROR. When no title is given, it picks a random message from
 * Strings. Both paths go through render, whose didRender flag allows one render per context.
 */
package org.nortador.core.context

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.GetRequestId
import org.nortador.agent.KeyEventContext
import org.nortador.agent.model.Payload
import org.nortador.agent.model.RenderAlert
import org.nortador.core.Strings

internal class KeyEventContextImpl(
    private val actionDispatcher: ActionDispatcher,
    private val format: Json,
) : ActionDispatcher by actionDispatcher, KeyEventContext {

    private var didRender = false

    override val requestId get() = (actionDispatcher as GetRequestId).requestId

    override suspend fun renderBlocked(title: String?) {
        // The explicit Payload type argument makes the reified T Payload, so the serializer is
        // looked up for Payload rather than for RenderAlert.
        render<Payload>(RenderAlert(title ?: Strings.intentUnsupported.random(), requestId, "KEY_EVENT_BLOCKED"))
    }

    override suspend fun renderError(title: String?) {
        render<Payload>(RenderAlert(title ?: Strings.intentError.random(), requestId, "KEY_EVENT_ERROR"))
    }

    private suspend inline fun <reified T> render(params: T) {
        if (didRender) throw IllegalStateException("Render already called")
        val renderer = get("Render") ?: throw IllegalStateException("Render not available")

        renderer.dispatchAction("RENDER", with(format) {
            encodeToJsonElement(serializersModule.serializer<T>(), params) as JsonObject
        })
        didRender = true
    }
}
