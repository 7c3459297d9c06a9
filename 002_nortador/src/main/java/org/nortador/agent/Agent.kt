package org.nortador.agent

import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject

/**
 * An agent the core routes operations to. The handlers an agent does not override throw
 * UnsupportedOperationException.
 */
interface Agent {
    val agentName: String
    val agentVersion: String

    /**
     * Key codes the agent handles; none unless overridden.
     */
    val keyCodes: List<String>
        get() = emptyList()

    /**
     * Context the agent publishes to the space; null when the agent has none.
     */
    val agentContext: StateFlow<JsonObject>?
        get() = null

    /**
     * A default handler throws, so routing an operation the agent does not override fails, naming
     * agent and operation.
     */
    suspend fun handleAction(action: Action, actionContext: ActionContext) {
        throw UnsupportedOperationException("$agentName does not handle action ${action.action}")
    }

    suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        throw UnsupportedOperationException("$agentName does not handle intent ${intent.intent}")
    }

    suspend fun handleKeyEvent(keyEvent: KeyEvent, keyEventContext: KeyEventContext) {
        throw UnsupportedOperationException("$agentName does not handle key event ${keyEvent.keyCode}")
    }
}
