/*
 * Wraps a DesktopAppAgent so that each action or intent that completes without throwing is
 * recorded by request id in the injected ProcessedOperations. A failure bumps an agent error
 * counter and is rethrown unchanged. Every other member, including key handling and the
 * agentVersion setter, passes straight through to the wrapped agent.
 */
package org.nortador.desktopapp.coresdk.agent

import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEventContext
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName

class ObservableAgentWrapper(private val appAgent: DesktopAppAgent) : KoinComponent, DesktopAppAgent {
    /**
     * Koin resolves this lazily on first access, so a ProcessedOperations binding must exist
     * before the first action or intent completes.
     */
    private val processedOperations by inject<ProcessedOperations>()

    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        try {
            appAgent.handleAction(action, actionContext)

            // Runs only after handleAction returns normally. It records this wrapper, not the
            // inner agent, as the operation's agent.
            processedOperations.record(this, actionContext.requestId)
        } catch (e: Throwable) {
            // runCatching keeps a metrics failure from replacing the original exception, which is
            // then rethrown as is.
            runCatching { recordException(MetricName.AGENT_ERROR_ACTION) }
            throw e
        }
    }

    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        try {
            appAgent.handleIntent(intent, intentContext)

            // Same pattern as handleAction: only successful intents are recorded, under the
            // wrapper.
            processedOperations.record(this, intentContext.requestId)
        } catch (e: Throwable) {
            runCatching { recordException(MetricName.AGENT_ERROR_INTENT) }
            throw e
        }
    }

    /**
     * The counter is tagged with the wrapped agent's name and version, read through this wrapper's
     * delegating properties.
     */
    private fun recordException(metricName: MetricName) = Metric.instance()
        .recordAgentCounter(metricName, agentName, agentVersion)

    override val managedShortPressKeyCodes: Set<KeyCode> get() = appAgent.managedShortPressKeyCodes

    override val managedLongPressKeyCodes: Set<KeyCode> get() = appAgent.managedLongPressKeyCodes

    override var agentVersion: String
        get() = appAgent.agentVersion
        set(value) {
            appAgent.agentVersion = value
        }

    /**
     * Key and long-press events are neither recorded nor counted on failure.
     */
    override suspend fun handleKeyEvent(event: KeyEvent) {
        appAgent.handleKeyEvent(event)
    }

    override suspend fun handleKeyEvent(keyEvent: org.nortador.agent.KeyEvent, keyEventContext: KeyEventContext) {
        appAgent.handleKeyEvent(keyEvent, keyEventContext)
    }

    override suspend fun handleLongPressEvent(event: KeyEvent) {
        appAgent.handleLongPressEvent(event)
    }

    override val agentContext: StateFlow<JsonObject>? get() = appAgent.agentContext

    override val agentName: String
        get() = appAgent.agentName

    override val keyCodes: List<String>
        get() = appAgent.keyCodes
}
