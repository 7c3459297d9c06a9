/*
 * Handlers declare the intent names they claim in intents, and by default they claim none and pass
 * any intent they get along the chain with proceed.
 */
package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import org.nortador.agent.Intent
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.desktopapp.coresdk.agent.BrowserContext

interface MessageHandler {
    val intents: Set<String>
        get() = emptySet()

    suspend fun handleIntent(
        intent: Intent,
        intentChain: IntentChain,
        browserContext: BrowserContext,
    ) {
        intentChain.proceed()
    }
}
