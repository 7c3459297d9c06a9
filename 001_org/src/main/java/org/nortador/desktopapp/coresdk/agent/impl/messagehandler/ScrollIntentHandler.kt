/*
 * Turns a SCROLL intent into a scroll action on the active tab of the browser context, or renders
 * a blocked response when no tab is active.
 */
package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import org.nortador.agent.Intent
import org.nortador.agent.util.requireString
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.buildScrollTabAction
import org.nortador.desktopapp.coresdk.agent.dispatchAction
import org.nortador.desktopapp.coresdk.agent.activeTab

/** Handles scroll commands by forwarding scroll direction to the active tab. */
class ScrollIntentHandler : MessageHandler {
    override val intents: Set<String> = setOf(INTENT_SCROLL)

    override suspend fun handleIntent(
        intent: Intent,
        intentChain: IntentChain,
        browserContext: BrowserContext,
    ) {
        // The direction text is forwarded unchanged, and its value is not validated here.
        val scrollDirection = intent.requireString("scroll_direction")
        // This is null when no tab is active, which selects the blocked branch.
        val id = browserContext.context.activeTab?.tabId

        if (id != null) {
            intentChain.dispatchAction(buildScrollTabAction(id, scrollDirection))
        } else {
            intentChain.renderBlocked()
        }
    }
}
