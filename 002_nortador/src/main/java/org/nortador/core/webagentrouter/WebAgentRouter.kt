/*
 * Base for a web agent router. Subclasses implement receive and a context flow, send passes
 * outgoing messages to the shared Router, and the intent, action and key-event hooks by default
 * proceed their chain unchanged.
 */
package org.nortador.core.webagentrouter

import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import org.nortador.agent.Action
import org.nortador.agent.Intent
import org.nortador.agent.KeyEvent
import org.nortador.agent.model.Message
import org.nortador.core.router.Router

abstract class WebAgentRouter {
    lateinit var format: Json
        private set
    private lateinit var router: Router

    abstract val webAgentRouterContext: StateFlow<String?>

    /**
     * Must run before send is called or format is read, because both are lateinit and throw
     * UninitializedPropertyAccessException until they are set.
     */
    fun init(router: Router, format: Json) {
        this.router = router
        this.format = format
    }

    open suspend fun onIntent(intent: Intent, intentChain: IntentChain) = intentChain.proceed()

    open suspend fun onAction(action: Action, actionChain: ActionChain) = actionChain.proceed()

    open suspend fun onKeyEvent(keyEvent: KeyEvent, keyEventChain: KeyEventChain) = keyEventChain.proceed()

    abstract suspend fun receive(message: Message)

    suspend fun send(message: Message) {
        router.route(message)
    }
}
