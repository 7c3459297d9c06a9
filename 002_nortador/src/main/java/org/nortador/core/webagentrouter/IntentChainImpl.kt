/*
 * Wraps one incoming intent message so it can be intercepted before delivery. Lookups and request
 * id come from the intent context, while action dispatch and version come from the target agent. A
 * handler ends the chain with exactly one terminal call. That call is either proceed, which
 * rebuilds the message and passes it to the web agent router, or a render call, which reports the
 * outcome through the intent context. The process guard rejects any second terminal call.
 */
package org.nortador.core.webagentrouter

import kotlinx.serialization.json.JsonObject
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.IntentContext
import org.nortador.agent.RecommendationsBuilder
import org.nortador.agent.model.Locator
import org.nortador.agent.model.Message
import org.nortador.agent.model.agentOperation
import org.nortador.agent.model.intent
import org.nortador.core.router.agentOperationDescription
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Creates a chain to optionally intercept an incoming intent operation
 * @param message the incoming [Message]
 * @param webAgentRouter the [WebAgentRouter] to pass a processed [Message] on to
 * @param intentContext the [IntentContext] context used to propagate a [Message]
 * @param target the [ActionDispatcher.Agent] context used to determine the capabilities of
 * [org.nortador.agent.model.Operator] for which this [Message] is destined for
 */
internal class IntentChainImpl(
        private val message: Message,
        private val webAgentRouter: WebAgentRouter,
        private val intentContext: IntentContext,
        private val target: ActionDispatcher.Agent,
        private val log: Logger = LoggerFactory.getLogger(IntentChainImpl::class.java)
) : IntentChain, ActionDispatcher.Agent {

    /**
     * Becomes true only after a terminal call's block returns normally, and from then on every
     * proceed or render call throws.
     */
    private var didProcess = false

    override suspend fun get(agentName: String) =
        intentContext.get(agentName)

    override val requestId: String
        get() = intentContext.requestId

    override suspend fun dispatchAction(action: String, params: JsonObject?) =
        target.dispatchAction(action, params)

    override val version
        get() = target.version

    /**
     * The destination is parsed on first access only, and a destination without an agent name
     * throws IllegalArgumentException at that point.
     */
    override val agentName by lazy {
        requireNotNull(Locator(message.destination).agentName) { "Agent name == null: ${message.destination}" }
    }

    override suspend fun proceed(intent: String?, params: JsonObject?) = process {
        val agentOperation = message.agentOperation
        val operation = message.intent
        // Null arguments keep the received values, so proceed() forwards the message unchanged,
        // while proceed("x") replaces the intent but keeps the original params.
        val namespacedIntent = intent ?: message.intent.intent
        val intentParams = params ?: message.intent.params

        // The nested copies change only the operation's intent and params and leave every other
        // message and agent operation field as received.
        val payload = message.copy(
                data = agentOperation.copy(
                        operation = operation.copy(
                                intent = namespacedIntent,
                                params = intentParams
                        )
                )
        )
        // reroute message to web agent router
        webAgentRouter.receive(payload)
        log.info("Routed ${payload.agentOperationDescription} to web agent router")
    }

    override suspend fun renderBlocked(title: String?) = process {
        log.error("Rendering blocked for ${message.agentOperationDescription}...")
        intentContext.renderBlocked(title)
    }

    override suspend fun renderBlocked(title: String, recommendations: suspend RecommendationsBuilder.() -> Unit) = process {
        log.error("Rendering blocked recommendations for ${message.agentOperationDescription}...")
        intentContext.renderBlocked(title, recommendations)
    }

    override suspend fun renderError(title: String?) = process {
        log.error("Rendering error for ${message.agentOperationDescription}...")
        intentContext.renderError(title)
    }

    /**
     * The flag is set after the block, so if the block throws the chain stays unprocessed and can
     * be retried; being inline lets the block call suspend functions.
     */
    private inline fun process(block: () -> Unit) {
        if (didProcess)
            throw IllegalStateException("Message already processed")
        block()
        didProcess = true
    }
}
