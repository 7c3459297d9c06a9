/*
 * Opens the bookmarks page of the configured browser application when a SHOW_BOOKMARKS intent
 * arrives. The browser type is read from BrowserApplicationService on each call.
 * BrowserApplications then maps that type to a browser, and that browser's bookmarksUrl is opened.
 */
package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import org.nortador.agent.Intent
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.buildOpenUrlAction
import org.nortador.desktopapp.coresdk.agent.dispatchAction
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.storage.BrowserType

class ShowBookmarksIntentHandler(private val browserApplicationService: BrowserApplicationService, private val browserApplications: BrowserApplications) : MessageHandler {
    companion object {
        const val INTENT: String = "SHOW_BOOKMARKS"
    }

    override val intents: Set<String> = setOf(INTENT)

    override suspend fun handleIntent(
        intent: Intent,
        intentChain: IntentChain,
        browserContext: BrowserContext,
    ) {
        // The type is read on every intent, so a configuration change takes effect without
        // recreating the handler.
        val resolvedBrowserType = browserApplicationService.getBrowserApplicationConfig().browserType
        when (resolvedBrowserType) {
            BrowserType.UNDEFINED -> {
                // With no browser type configured, the intent is passed on down the chain instead
                // of being answered or blocked.
                intentChain.proceed()
            }

            else -> {
                intentChain.dispatchAction(
                    buildOpenUrlAction(browserApplications.getBrowserFromType(resolvedBrowserType).bookmarksUrl),
                )
            }
        }
    }
}
