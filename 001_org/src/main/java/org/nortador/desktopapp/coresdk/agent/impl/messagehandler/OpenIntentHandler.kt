package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import org.nortador.agent.Intent
import org.nortador.agent.util.getString
import org.nortador.agent.util.requireString
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.buildOpenUrlAction
import org.nortador.desktopapp.coresdk.agent.dispatchAction
import org.nortador.desktopapp.service.SearchService
import org.nortador.sharedui.res.Strings

/**
 * Handles OPEN and OPEN_URL intent messages by opening a site.
 *
 * OPEN_URL may provide either:
 * - `url`: direct URL to open.
 * - `key`: resolved to a URL by [SearchService].
 *
 * If no URL can be resolved, a blocked response is rendered.
 */
class OpenIntentHandler(
    private val searchService: SearchService,
) : MessageHandler {
    /** Intent names supported by this handler. */
    override val intents: Set<String> = setOf(INTENT_OPEN_URL, INTENT_OPEN)

    /**
     * Resolves the target URL and dispatches an open-url action.
     *
     * If no URL can be resolved, the handler renders a blocked message instead.
     */
    override suspend fun handleIntent(
        intent: Intent,
        intentChain: IntentChain,
        browserContext: BrowserContext,
    ) {
        when (intent.intent) {
            INTENT_OPEN_URL -> {
                // A present `url` wins even if blank; `key` is only read when `url` is absent, and
                // then it is required.
                val url = intent.getString("url") ?: run {
                    val urlKey = intent.requireString("key")
                    searchService.openUrl(urlKey)
                }
                // Covers both a blank `url` and a key the search service could not resolve.
                if (url.isNullOrBlank()) {
                    intentChain.renderBlocked(Strings.OPEN_INTENT_HANDLER_BLOCKED_SITE_NOT_FOUND)
                    return
                }

                intentChain.dispatchAction(
                    buildOpenUrlAction(url),
                )
            }

            // OPEN never falls back to `key`; `url` must be present.
            INTENT_OPEN -> {
                val url = intent.requireString("url")
                // The required value can still be blank, so this check keeps a blank URL from
                // being dispatched.
                if (url.isNullOrBlank()) {
                    intentChain.renderBlocked(Strings.OPEN_INTENT_HANDLER_BLOCKED_SITE_NOT_FOUND)
                    return
                }

                intentChain.dispatchAction(
                    buildOpenUrlAction(url),
                )
            }
        }
    }
}
