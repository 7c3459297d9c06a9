/*
 * Declares suspend factory operations that build, from a RequestContext or an incoming Message, an
 * ActionDispatcher, a context for each operation kind (intent, key event, action) and chains that
 * join such a context with a caller-supplied WebAgentRouter. Implementations decide how a message
 * whose operation kind does not match the requested context is handled.
 */
package org.nortador.core.context

import org.nortador.agent.ActionContext
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEventContext
import org.nortador.agent.model.Message
import org.nortador.agent.model.RequestContext
import org.nortador.core.webagentrouter.ActionChain
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.core.webagentrouter.KeyEventChain
import org.nortador.core.webagentrouter.WebAgentRouter

interface ContextFactory {
  suspend fun createActionDispatcher(requestContext: RequestContext): ActionDispatcher
  suspend fun createIntentContext(message: Message): IntentContext
  suspend fun createKeyEventContext(message: Message): KeyEventContext
  suspend fun createActionContext(message: Message): ActionContext
  suspend fun createIntentChain(webAgentRouter: WebAgentRouter, message: Message): IntentChain
  suspend fun createActionChain(webAgentRouter: WebAgentRouter, message: Message): ActionChain
  suspend fun createKeyEventChain(webAgentRouter: WebAgentRouter, message: Message): KeyEventChain
}
