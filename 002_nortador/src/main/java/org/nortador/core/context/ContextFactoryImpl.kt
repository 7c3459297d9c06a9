/*
 * Builds dispatchers, operation contexts and chains for incoming messages, all sharing the
 * injected Router and Json format. Each public method starts from a new ActionDispatcherImpl bound
 * to the request context. Context builders then check the message's operation kind and throw
 * IllegalStateException on a mismatch. Chain builders also resolve the message destination to a
 * target agent through that same dispatcher and pass the message, the router, the context, the
 * target and the logger to the chain implementation.
 */
package org.nortador.core.context

import kotlinx.serialization.json.Json
import org.nortador.agent.ActionContext
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEventContext
import org.nortador.agent.model.Action
import org.nortador.agent.model.AgentOperation
import org.nortador.agent.model.Intent
import org.nortador.agent.model.KeyEvent
import org.nortador.agent.model.Message
import org.nortador.agent.model.RequestContext
import org.nortador.agent.model.isAction
import org.nortador.agent.model.isIntent
import org.nortador.agent.model.isKeyEvent
import org.nortador.agent.model.requestContext
import org.nortador.core.router.Router
import org.nortador.core.webagentrouter.ActionChain
import org.nortador.core.webagentrouter.ActionChainImpl
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.core.webagentrouter.IntentChainImpl
import org.nortador.core.webagentrouter.KeyEventChain
import org.nortador.core.webagentrouter.KeyEventChainImpl
import org.nortador.core.webagentrouter.WebAgentRouter
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ContextFactoryImpl(
  private val router: Router,
  private val format: Json,
  private val log: Logger = LoggerFactory.getLogger(ContextFactoryImpl::class.java),
) : ContextFactory {

  /**
   * Exposes only the interface type, while the private variant keeps the concrete
   * ActionDispatcherImpl so chain builders can call getByLocator, which is not an override.
   */
  override suspend fun createActionDispatcher(requestContext: RequestContext): ActionDispatcher = createActionDispatcherInternal(requestContext)

  /**
   * A new instance for each call; it holds only the router and the given request context.
   */
  private fun createActionDispatcherInternal(requestContext: RequestContext): ActionDispatcherImpl = ActionDispatcherImpl(router, requestContext)

  override suspend fun createIntentContext(message: Message): IntentContext {
    return createIntentContextInternal(message, createActionDispatcherInternal(message.requestContext))
  }

  /**
   * The RecommendationsBuilderImpl is bound to the message destination and its request context;
   * any non-intent operation ends in error(), which throws IllegalStateException.
   */
  private fun createIntentContextInternal(message: Message, actionDispatcher: ActionDispatcher): IntentContextImpl {
    return if (message.isIntent()) {
      IntentContextImpl(actionDispatcher, RecommendationsBuilderImpl(
        message.destination,
        message.requestContext
      ), format)
    }
    else error("Message is not an ${AgentOperation::class.java} of ${Intent::class.java}, message: $message")
  }

  override suspend fun createKeyEventContext(message: Message): KeyEventContext {
    return createKeyEventContextInternal(message, createActionDispatcherInternal(message.requestContext))
  }

  /**
   * Same kind check as for intents, but the key event context gets only the dispatcher and the
   * Json format.
   */
  private fun createKeyEventContextInternal(message: Message, actionDispatcher: ActionDispatcher): KeyEventContext {
    return if (message.isKeyEvent()) KeyEventContextImpl(
      actionDispatcher,
      format
    )
    else error("Message is not an ${AgentOperation::class.java} of ${KeyEvent::class.java}, message: $message")
  }

  override suspend fun createActionContext(message: Message): ActionContext {
    return createActionContextInternal(message, createActionDispatcherInternal(message.requestContext))
  }

  /**
   * ActionContextImpl reads requestId by casting the dispatcher to GetRequestId, which holds here
   * because the dispatcher comes from createActionDispatcherInternal.
   */
  private fun createActionContextInternal(message: Message, actionDispatcher: ActionDispatcher): ActionContext {
    return if (message.isAction()) {
      ActionContextImpl(
        actionDispatcher
      )
    }
    else error("Message is not an ${AgentOperation::class.java} of ${Action::class.java}, message: $message")
  }

  override suspend fun createIntentChain(webAgentRouter: WebAgentRouter, message: Message): IntentChain {
    // One dispatcher serves both the target lookup and the context, so both work from the same
    // request context.
    val actionDispatcher = createActionDispatcherInternal(message.requestContext)
    // An unknown destination fails here, before the kind check, so a wrong-kind message with a bad
    // locator reports the locator error.
    val target = actionDispatcher.getByLocator(message.destination)
      ?: error("${message.destination} does not correspond to known agents: ${message.requestContext.availableAgents}"
      )
    return IntentChainImpl(
      message,
      webAgentRouter,
      createIntentContextInternal(message, actionDispatcher),
      target,
      log
    )
  }

  /**
   * Same order as createIntentChain: dispatcher, target lookup, then an action context that
   * rejects non-action messages.
   */
  override suspend fun createActionChain(webAgentRouter: WebAgentRouter, message: Message): ActionChain {
    val actionDispatcher = createActionDispatcherInternal(message.requestContext)
    val target = actionDispatcher.getByLocator(message.destination)
      ?: error("${message.destination} does not correspond to known agents: ${message.requestContext.availableAgents}"
      )
    return ActionChainImpl(
      message,
      webAgentRouter,
      createActionContextInternal(message, actionDispatcher),
      target,
      log
    )
  }

  /**
   * Same order again; the key event context is built only after the destination has resolved to a
   * known agent.
   */
  override suspend fun createKeyEventChain(webAgentRouter: WebAgentRouter, message: Message): KeyEventChain {
    val actionDispatcher = createActionDispatcherInternal(message.requestContext)
    val target = actionDispatcher.getByLocator(message.destination)
      ?: error("${message.destination} does not correspond to known agents: ${message.requestContext.availableAgents}"
      )
    return KeyEventChainImpl(
      message,
      webAgentRouter,
      createKeyEventContextInternal(message, actionDispatcher),
      target,
      log
    )
  }
}
