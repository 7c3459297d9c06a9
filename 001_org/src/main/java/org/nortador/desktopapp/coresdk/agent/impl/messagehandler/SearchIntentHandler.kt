package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import org.nortador.agent.Intent
import org.nortador.agent.util.getString
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.buildOpenUrlAction
import org.nortador.desktopapp.coresdk.agent.dispatchAction
import org.nortador.sharedui.res.Strings

/**
 * Handles site search intent messages.
 *
 * Expects `site` with the URL to open.
 */
class SearchIntentHandler : MessageHandler {
    /** Intent names supported by this handler. */
    override val intents: Set<String> = setOf(INTENT_SEARCH_ON_SITE)

    /**
     * Dispatches an open-url action using `site`, or shows a blocked
     * response if the site is missing.
     */
    override suspend fun handleIntent(
        intent: Intent,
        intentChain: IntentChain,
        browserContext: BrowserContext,
    ) {
        // `site` is optional here; absence is handled as blocked rather than failing the lookup.
        val site = intent.getString("site")
        // Blank is treated like missing, so an empty string never reaches the open-url action.
        if (site.isNullOrBlank()) {
            intentChain.renderBlocked(Strings.OPEN_INTENT_HANDLER_BLOCKED_SITE_NOT_FOUND)
            return
        }
        // The site value is opened as a URL as is, with no search lookup.
        intentChain.dispatchAction(
            buildOpenUrlAction(site),
        )
    }
}
