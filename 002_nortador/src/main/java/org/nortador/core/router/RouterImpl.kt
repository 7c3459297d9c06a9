package org.nortador.core.router

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.nortador.agent.Agent
import org.nortador.agent.model.Action
import org.nortador.agent.model.AgentOperation
import org.nortador.agent.model.Intent
import org.nortador.agent.model.KeyEvent
import org.nortador.agent.model.Locator
import org.nortador.agent.model.Message
import org.nortador.agent.model.isLocal
import org.nortador.agent.model.isWeb
import org.nortador.agent.model.operation
import org.nortador.agent.toAction
import org.nortador.agent.toIntent
import org.nortador.agent.toKeyEvent
import org.nortador.core.analytics.AnalyticsInvokeAgentLogger
import org.nortador.core.context.ContextFactory
import org.nortador.core.model.AgentRecord
import org.nortador.core.model.findDestinationAgentRecord
import org.nortador.core.webagentrouter.WebAgentRouter
import org.slf4j.Logger

/**
 * Routes a message by its destination: to an agent of this client, to the web agent router for a
 * web agent reached through this client, or else to the cloud, which delivers it to the other
 * client or cloud agent.
 */
internal class RouterImpl(
    private val clientIdStream: StateFlow<String?>,
    private val cloudRouter: CloudRouterImpl,
    private val allAgents: StateFlow<Set<AgentRecord>>,
    private val webAgentRouter: WebAgentRouter?,
    private val contextFactory: ContextFactory,
    private val logger: Logger,
    private val analyticsLogger: AnalyticsInvokeAgentLogger,
    private val latestRoutedMessage: MutableStateFlow<Message?>,
) : Router {

    override suspend fun route(message: Message) {
        // The id is read once, so every check in this call sees the same value.
        val clientId = clientIdStream.value
        val destination = Locator(message.destination)
        // Without a client id neither local branch can match, and the message goes to the cloud
        // with an empty string as the sender id.
        when {
            // This is checked before isLocal, so a web destination of this client goes to the web
            // agent router even when isLocal would also match.
            clientId != null && isWeb(destination) && destination.clientId == clientId ->
                routeToWebAgentRouter(message)

            clientId != null && isLocal(destination, clientId) ->
                routeToLocalAgent(message, destination)

            else -> cloudRouter.route(message, clientId.orEmpty(), destination.clientId)
        }
        // This is set only after routing returns, so a message whose routing threw is not
        // recorded.
        latestRoutedMessage.value = message
    }

    /**
     * Renders and other payloads addressed to this client are not operations; the render stream
     * shows them.
     */
    private suspend fun routeToLocalAgent(message: Message, destination: Locator) {
        if (message.data !is AgentOperation) {
            logger.debug("Not an agent operation, not routed: {}", message)
            return
        }
        val agent = allAgents.findDestinationAgentRecord(destination)
        deliver(message) { handle(agent, message) }
        logger.info("Routed ${message.agentOperationDescription} to local agent")
    }

    private suspend fun handle(agent: Agent, message: Message) {
        when (val operation = message.operation) {
            is Intent -> agent.handleIntent(operation.toIntent(), contextFactory.createIntentContext(message))
            is Action -> agent.handleAction(operation.toAction(), contextFactory.createActionContext(message))
            is KeyEvent -> agent.handleKeyEvent(operation.toKeyEvent(), contextFactory.createKeyEventContext(message))
        }
    }

    private suspend fun routeToWebAgentRouter(message: Message) {
        // A missing router throws IllegalStateException before deliver runs, so no analytics entry
        // is logged.
        val router = webAgentRouter ?: error("No web agent router for ${message.destination}")
        deliver(message) {
            when (val operation = message.operation) {
                is Intent -> router.onIntent(operation.toIntent(), contextFactory.createIntentChain(router, message))
                is Action -> router.onAction(operation.toAction(), contextFactory.createActionChain(router, message))
                is KeyEvent -> router.onKeyEvent(operation.toKeyEvent(), contextFactory.createKeyEventChain(router, message))
            }
        }
    }

    /**
     * Logs the delivery as consumed when [block] returns and as failed when it throws.
     */
    private suspend fun deliver(message: Message, block: suspend () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            // Throwable includes CancellationException, so a cancelled delivery is also logged as
            // not consumed. The original exception is rethrown unchanged.
            analyticsLogger.logOperation(message, consumed = false)
            throw t
        }
        // This is outside the try, so if this logging call throws, the delivery is not also logged
        // as failed.
        analyticsLogger.logOperation(message, consumed = true)
    }
}
