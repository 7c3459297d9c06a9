package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import org.nortador.agent.model.Action
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.desktopapp.coresdk.agent.BrowserTab
import org.nortador.desktopapp.coresdk.agent.addAction

const val INTENT_NAVIGATE_TAB = "NAVIGATE_TAB"

suspend fun IntentChain.disambiguateTabs(
    title: String,
    tabIds: List<Int>,
    available: List<BrowserTab>,
    block: (BrowserTab) -> Action,
) {
    // Duplicate tab ids keep the last tab in available.
    val map = available.associateBy { it.tabId }
    renderBlocked(title) {
        // getValue throws if an id in tabIds has no matching tab in available; tabs are listed in
        // tabIds order, not available order.
        tabIds.forEach { id -> addAction(map.getValue(id).title, block(map.getValue(id))) }
    }
}
