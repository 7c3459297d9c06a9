/*
 * Activates a tab, found either by name through the search service or by its position relative to
 * the active tab. Renders a blocked message when no tab fits. Also defines disambiguateTabs, which
 * the close handler uses too; it turns several matching ids into a blocked view with one action
 * per tab.
 */
package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.nortador.agent.Intent
import org.nortador.agent.model.Action
import org.nortador.agent.util.getString
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.BrowserTab
import org.nortador.desktopapp.coresdk.agent.addAction
import org.nortador.desktopapp.coresdk.agent.buildActivateTabByIdAction
import org.nortador.desktopapp.coresdk.agent.dispatchAction
import org.nortador.desktopapp.coresdk.agent.activeTab
import org.nortador.desktopapp.service.SearchService
import org.nortador.sharedui.res.Strings

const val INTENT_NAVIGATE_TAB = "NAVIGATE_TAB"

suspend fun IntentChain.disambiguateTabs(
    title: String,
    tabIds: List<Int>,
    available: List<BrowserTab>,
    block: (BrowserTab) -> Action,
) {
    // Every id in tabIds must be present in available, or getValue throws NoSuchElementException.
    val map = available.associateBy { it.tabId }
    renderBlocked(title) {
        // Actions follow the order of tabIds, and each one is labelled with its tab's title.
        tabIds.forEach { id -> addAction(map.getValue(id).title, block(map.getValue(id))) }
    }
}

class NavigateTabIntentHandler(private val searchService: SearchService) : MessageHandler {
    /**
     * Holds the same string as INTENT_NAVIGATE_TAB.
     */
    override val intents: Set<String> = setOf("NAVIGATE_TAB")

    override suspend fun handleIntent(
        intent: Intent,
        intentChain: IntentChain,
        browserContext: BrowserContext,
    ) {
        val namedTab = intent.getString("text")
        val tabDirection = intent.getString("tab_direction")
        // require throws IllegalArgumentException only when both fields are absent.
        require(namedTab != null || tabDirection != null) { "'text' and 'tab_direction' fields missing: ${intent.params}" }

        val sourceTabs = browserContext.context.cloudTabs()

        when {
            // When both fields are present, the name is used and the direction is ignored.
            namedTab != null -> {
                searchService.searchTab(namedTab, Json.encodeToString(sourceTabs)).let {
                    when {
                        it.isEmpty() -> intentChain.renderBlocked(Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_TAB_NOT_FOUND)
                        it.size == 1 -> intentChain.dispatchAction(buildActivateTabByIdAction(it.first()))
                        else -> intentChain.disambiguateTabs(
                            Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_SELECT_TAB,
                            it,
                            sourceTabs,
                        ) { tab -> buildActivateTabByIdAction(tab.tabId) }
                    }
                }
            }

            tabDirection != null -> {
                // The active tab is found by its id (the cloud copies lack its last two properties).
                val currentIndex = sourceTabs.indexOfFirst { it.tabId == browserContext.context.activeTab?.tabId }
                // With tabs [A, B, C] and B active (index 1), "next" gives C and "previous" gives
                // A, while "first" and "last" ignore the active tab, and an empty list or an
                // unknown direction gives null.
                val targetTabId = when (tabDirection) {
                    "first" -> sourceTabs.firstOrNull()
                    "last" -> sourceTabs.lastOrNull()
                    "next" -> {
                        // Without an active tab the index is -1, so "next" lands on the first tab
                        // When the active tab is last, the index plus one runs past the end and
                        // getOrNull yields null, so the tab-not-found message is rendered.
                        sourceTabs.getOrNull(currentIndex + 1)
                    }

                    "previous" -> {
                        // When the first tab is active, the index becomes -1, and with no active
                        // tab it is -2, so both cases give null.
                        sourceTabs.getOrNull(currentIndex - 1)
                    }

                    else -> null
                }?.tabId

                // A null id is reported with the same tab-not-found message used by the name
                // search.
                when (targetTabId) {
                    null -> intentChain.renderBlocked(Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_TAB_NOT_FOUND)
                    else -> intentChain.dispatchAction(buildActivateTabByIdAction(targetTabId))
                }
            }
        }
    }
}
