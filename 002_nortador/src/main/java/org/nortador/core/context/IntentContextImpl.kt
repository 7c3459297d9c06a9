/*
 * Builds the response an intent handler sends when it refuses or fails. It turns a title, or a
 * recommendations block, into a Payload and sends it through the dispatcher named "Render". All
 * other dispatcher calls go to the wrapped dispatcher. Every render path goes through render,
 * which keeps a didRender flag, so each context renders at most once.
 */
package org.nortador.core.context

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.GetRequestId
import org.nortador.agent.IntentContext
import org.nortador.agent.RecommendationsBuilder
import org.nortador.agent.model.Payload
import org.nortador.agent.model.RenderAlert
import org.nortador.agent.model.RenderRecommendations
import org.nortador.core.Strings

internal class IntentContextImpl(
    private val actionDispatcher: ActionDispatcher,
    private val recommendationsBuilder: RecommendationsBuilderImpl,
    private val format: Json,
) : ActionDispatcher by actionDispatcher, IntentContext {

    /**
     * Set only after dispatchAction returns, so a dispatch that throws still leaves a later render
     * allowed.
     */
    private var didRender = false

    override val requestId get() = (actionDispatcher as GetRequestId).requestId

    override suspend fun renderBlocked(title: String?) {
        render(RenderAlert(title ?: Strings.intentUnsupported.random(), requestId, "INTENT_BLOCKED"))
    }

    override suspend fun renderBlocked(title: String, recommendations: suspend RecommendationsBuilder.() -> Unit) {
        // Runs the caller's block on the shared builder first, because its recommendations and
        // requestContext are read right after.
        recommendations(recommendationsBuilder)
        render(
            RenderRecommendations(
                title,
                recommendationsBuilder.recommendations,
                recommendationsBuilder.requestContext,
                "INTENT_BLOCKED"
            )
        )
    }

    override suspend fun renderError(title: String?) {
        render(RenderAlert(title ?: Strings.intentError.random(), requestId, "INTENT_ERROR"))
    }

    private suspend fun render(params: Payload) {
        if (didRender) throw IllegalStateException("Render already called")
        val renderer = get("Render") ?: throw IllegalStateException("Render not available")

        renderer.dispatchAction("RENDER", with(format) {
            encodeToJsonElement(Payload.serializer(), params) as JsonObject
        })
        didRender = true
    }
}
