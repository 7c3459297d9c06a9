/*
 * Wraps one routed key-event message so that a handler can either forward it to the web agent
 * router, optionally with a new key code or action, or render a blocked or error view through the
 * delegated context. Other context and agent calls go straight to the supplied objects. The chain
 * records whether it has handled its message, so a second proceed or render call throws.
 */
package org.nortador.core.webagentrouter

import org.nortador.agent.ActionDispatcher
import org.nortador.agent.KeyEventContext
import org.nortador.agent.model.Locator
import org.nortador.agent.model.Message
import org.nortador.agent.model.agentOperation
import org.nortador.agent.model.keyEvent
import org.nortador.core.router.agentOperationDescription
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class KeyEventChainImpl(
    private val message: Message,
    private val webAgentRouter: WebAgentRouter,
    private val keyEventContext: KeyEventContext,
    private val target: ActionDispatcher.Agent,
    private val log: Logger = LoggerFactory.getLogger(KeyEventChainImpl::class.java),
) : KeyEventChain, KeyEventContext by keyEventContext, ActionDispatcher.Agent by target {
    /**
     * Resolved on first access from the message destination, and throws IllegalArgumentException
     * when the locator gives no agent name.
     */
    override val agentName: String by lazy { Locator(message.destination).agentName ?: throw IllegalArgumentException("Agent name == null: ${message.destination}") }
    private var didProcess = false

    override suspend fun proceed(keyCode: String?, keyAction: String?) = process {
        val keyEvent = message.keyEvent
        // Null arguments keep the original values; for example, proceed(null, "up") keeps the
        // original keyCode and replaces only keyAction.
        val forwardedMessage = message.copy(data = message.agentOperation.copy(operation = keyEvent.copy(
            keyCode = keyCode ?: keyEvent.keyCode,
            keyAction = keyAction ?: keyEvent.keyAction)
        ))
        webAgentRouter.receive(forwardedMessage)

        log.info("Routed ${forwardedMessage.agentOperationDescription} to web agent router")
    }

    override suspend fun renderBlocked(title: String?) = process {
        log.error("Rendering blocked for ${message.agentOperationDescription}...")
        keyEventContext.renderBlocked(title)
    }

    override suspend fun renderError(title: String?) = process {
        log.error("Rendering error for ${message.agentOperationDescription}...")
        keyEventContext.renderError(title)
    }

    // A chain may handle its message only once; the flag is set only after the block completes.
    private inline fun process(block: () -> Unit) {
        if (didProcess) throw IllegalStateException("Message already processed")
        block()
        // If the block throws, the flag stays false, so the chain can be tried again.
        didProcess = true
    }
}
