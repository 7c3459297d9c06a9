/*
 * Helpers for agent messaging that pick the browser's current tab and wrap an operation in an
 * outbound message.
 */
package org.nortador.desktopapp.coresdk.agent

import java.util.UUID
import org.nortador.agent.model.AgentOperation
import org.nortador.agent.model.Identity
import org.nortador.agent.model.Message
import org.nortador.agent.model.Operation
import org.nortador.agent.model.RequestContext

/**
 * Prefers a tab that is both active and last focused, then the first active tab, else null.
 */
val BrowserInternalContext.activeTab
    get() = tabs.firstOrNull { it.active && it.lastFocused }
        ?: tabs.firstOrNull { it.active }

/**
 * Each call without a requestId gets a fresh random UUID.
 */
fun Operation.toOutputMessage(requestId: String = UUID.randomUUID().toString()) =
    Message(
        "",
        AgentOperation(
            RequestContext(Identity(), emptyMap(), requestId),
            this
        )
    )
