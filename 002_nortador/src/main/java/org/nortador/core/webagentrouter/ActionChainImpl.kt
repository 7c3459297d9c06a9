package org.nortador.core.webagentrouter

import kotlinx.serialization.json.JsonObject
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.model.Locator
import org.nortador.agent.model.Message
import org.nortador.agent.model.action
import org.nortador.agent.model.agentOperation
import org.nortador.agent.ActionContext
import org.nortador.core.router.agentOperationDescription
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Creates a chain to optionally intercept an incoming action operation
 * @param message the incoming [Message]
 * @param webAgentRouter the [WebAgentRouter] to pass a processed [Message] on to
 * @param actionContext the [ActionContext] context used to propagate a [Message]
 * @param target the [ActionDispatcher.Agent] context used to determine the capabilities of
 * [org.nortador.agent.model.Operator] for which this [Message] is destined for
 */
internal class ActionChainImpl(
        private val message: Message,
        private val webAgentRouter: WebAgentRouter,
        private val actionContext: ActionContext,
        private val target: ActionDispatcher.Agent,
        private val log: Logger = LoggerFactory.getLogger(ActionChainImpl::class.java)
) : ActionChain, ActionDispatcher.Agent {

    private var didProcess = false

    override suspend fun get(agentName: String) =
        actionContext.get(agentName)

    override val requestId: String
        get() = actionContext.requestId

    override suspend fun dispatchAction(action: String, params: JsonObject?) =
        target.dispatchAction(action, params)

    override val version
        get() = target.version

    /**
     * Resolved on first use; throws IllegalArgumentException if the destination locator carries no
     * agent name.
     */
    override val agentName by lazy {
        requireNotNull(Locator(message.destination).agentName) { "Agent name == null: ${message.destination}" }
    }

    override suspend fun proceed(action: String?, params: JsonObject?) = process {
        val agentOperation = message.agentOperation
        val operation = message.action
        // A null argument keeps the incoming value, so proceed() with no arguments forwards the
        // message unchanged.
        val namespacedAction = action ?: message.action.action
        val actionParams = params ?: message.action.params

        // Only the operation's action and params are replaced; every other field of the message
        // and agent operation is copied from the incoming one.
        val payload = message.copy(
                data = agentOperation.copy(
                        operation = operation.copy(
                                action = namespacedAction,
                                params = actionParams
                        )
                )
        )
        // reroute message to web agent router
        webAgentRouter.receive(payload)
        // Logged only after receive returns, so a failed hand-off leaves no routed entry.
        log.info("Routed ${payload.agentOperationDescription} to web agent router")
    }

    private inline fun process(block: () -> Unit) {
        // Guards against routing or rendering the same message twice; a second call throws instead
        // of repeating the work.
        if (didProcess)
            throw IllegalStateException("Message already processed")
        // didProcess is set only after block returns, so if block throws, the message is still
        // unprocessed and a later call may try again.
        block()
        didProcess = true
    }
}
