/*
 * Handles the OPEN_BOOKMARK intent by caching its intent chain under the request id and then
 * dispatching the intent's name and params on that chain. A later disambiguation reply of type
 * "bookmarks" with the same request id looks the chain up again and renders a blocked prompt with
 * one open-URL action per returned item. The cache is the only link between the two calls, so
 * handleIntent must run first for a reply to be shown.
 */
package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import com.sksamuel.aedile.core.Cache
import com.sksamuel.aedile.core.cacheBuilder
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.decodeFromJsonElement
import mu.KotlinLogging
import org.nortador.agent.Intent
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.addAction
import org.nortador.desktopapp.coresdk.agent.buildOpenUrlAction
import org.nortador.desktopapp.http.DisambiguationFromCEHandler
import org.nortador.sharedui.res.Strings

class OpenBookmarkIntentHandler : MessageHandler, DisambiguationFromCEHandler {
    companion object {
        const val INTENT = "OPEN_BOOKMARK"
        const val DISAMBIGUATION_TYPE = "bookmarks"
    }

    /**
     * Entries expire 90 seconds after their last get or put, after which a late reply for that
     * request only logs a warning.
     */
    private val intentChainCache: Cache<String, IntentChain> = cacheBuilder<String, IntentChain> { expireAfterAccess = 90.seconds }.build()
    private val logger = KotlinLogging.logger {}

    override val intents: Set<String> = setOf(INTENT)
    override val type: String = DISAMBIGUATION_TYPE

    override suspend fun handleIntent(intent: Intent, intentChain: IntentChain, browserContext: BrowserContext) {
        // Stored before dispatching, so a reply that arrives while dispatchAction is still
        // suspended can already find the chain.
        intentChainCache.put(intentChain.requestId, intentChain)
        intentChain.dispatchAction(intent.intent, intent.params)
    }

    override suspend fun handleDisambiguationRequest(requestId: String, elements: JsonArray) {
        val intentChain = intentChainCache.getIfPresent(requestId)
        if (intentChain != null) {
            val deserializedElements =
                Json.decodeFromJsonElement<List<OpenBookmarkDisambiguationItem>>(elements)
            intentChain.renderBlocked(Strings.OPEN_BOOKMARK_INTENT_HANDLER_RENDER_BLOCKED_TITLE) {
                // Actions follow array order, so two elements give two buttons, and an empty array
                // renders the title with no actions.
                deserializedElements.forEach { addAction(it.title, buildOpenUrlAction(it.url)) }
            }
        } else {
            logger.warn { "Disambiguation context evicted for open bookmark request. Id: $requestId" }
        }
    }

    @Serializable
    data class OpenBookmarkDisambiguationItem(
        val title: String,
        val url: String,
    )
}
