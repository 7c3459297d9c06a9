/*
 * Closes browser tabs on request: every open tab, the active tab, or a tab found by searching the
 * cloud tab list by name. Each branch ends in one of three outcomes: it dispatches a close-by-id
 * action, renders a blocked message, or, for several name matches, offers a choice list through
 * disambiguateTabs. An intent name outside the three handled here falls through the when and does
 * nothing.
 */
package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.nortador.agent.Intent
import org.nortador.agent.util.requireString
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.buildCloseTabsByIdAction
import org.nortador.desktopapp.coresdk.agent.dispatchAction
import org.nortador.desktopapp.coresdk.agent.activeTab
import org.nortador.desktopapp.service.SearchService
import org.nortador.sharedui.res.Strings

class CloseTabsIntentHandler(private val searchService: SearchService) : MessageHandler {
    override val intents: Set<String> =
        setOf(INTENT_CLOSE_ALL_TABS, INTENT_CLOSE_CURRENT_TAB, INTENT_CLOSE_NAMED_TAB)

    override suspend fun handleIntent(
        intent: Intent,
        intentChain: IntentChain,
        browserContext: BrowserContext,
    ) {
        when (intent.intent) {
            INTENT_CLOSE_ALL_TABS -> {
                // All tabs come from context.tabs, not from cloudTabs as in the named-tab branch.
                val tabIds = browserContext.context.tabs.map { it.tabId }

                // With no open tabs a blocked message is shown rather than a close action with an
                // empty id list.
                if (tabIds.isNotEmpty()) {
                    intentChain.dispatchAction(buildCloseTabsByIdAction(tabIds))
                } else {
                    intentChain.renderBlocked(Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_TABS_CLOSED)
                }
            }

            INTENT_CLOSE_CURRENT_TAB -> {
                // The tab id is null when the context has no active tab, and that case is reported
                // as tab not found.
                when (val tabId = browserContext.context.activeTab?.tabId) {
                    null -> intentChain.renderBlocked(Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_TAB_NOT_FOUND)
                    else -> intentChain.dispatchAction(buildCloseTabsByIdAction(listOf(tabId)))
                }
            }

            INTENT_CLOSE_NAMED_TAB -> {
                // The same list is sent to the search and later to disambiguateTabs, so every id
                // the search returns can be mapped back to a tab title.
                val sourceTabs = browserContext.context.cloudTabs()
                val namedTab = intent.requireString("key")
                // The search gets the tabs serialized as JSON and returns the ids of the matching
                // tabs, which are used directly as the close list.
                searchService.searchTab(namedTab, Json.encodeToString(sourceTabs)).let {
                    when {
                        it.isEmpty() -> intentChain.renderBlocked(Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_TAB_NOT_FOUND)
                        // A single match is closed at once, while two or more matches become a
                        // choice list in which each entry closes only its own tab.
                        it.size == 1 -> intentChain.dispatchAction(buildCloseTabsByIdAction(it))
                        else -> intentChain.disambiguateTabs(
                            Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_SELECT_TAB,
                            it,
                            sourceTabs,
                        ) { tab -> buildCloseTabsByIdAction(listOf(tab.tabId)) }
                    }
                }
            }
        }
    }
}
