package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.timers.agent.ExtendedTimersAgent
import org.nortador.timers.domain.ExtendedTimersBL

internal class DesktopAppExtendedTimersAgent(
    private val extendedTimersAgent: ExtendedTimersAgent,
    private val extendedTimersBL: ExtendedTimersBL,
) : DesktopAppAgent {

    override val agentName: String = AGENT_NAME

    override var agentVersion: String = AGENT_VERSION

    /**
     * Lazy so the wrapped agent's context flow is read on first use, not during construction.
     */
    override val agentContext: StateFlow<JsonObject> by lazy { extendedTimersAgent.agentContext }

    override val managedShortPressKeyCodes: Set<KeyCode> = emptySet()

    /**
     * Any key delivered here silences a ringing timer; nothing else is done with the key.
     */
    override suspend fun handleKeyEvent(event: KeyEvent) {
        if (extendedTimersBL.isPlayingSound()) {
            extendedTimersBL.stopSound()
        }
    }

    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) =
        extendedTimersAgent.handleIntent(intent, intentContext)

    override suspend fun handleAction(action: Action, actionContext: ActionContext) =
        extendedTimersAgent.handleAction(action, actionContext)

    /**
     * True only while the timer sound plays and the key is in the set below, e.g. VOL_PLUS during
     * a ring but not BACK.
     */
    fun isTimerEvent(finalEvent: KeyEvent): Boolean =
        finalEvent.keyCode in HANDLED_KEYS_ON_TIMER_RING && extendedTimersBL.isPlayingSound()


    companion object {
        internal const val AGENT_NAME = "OriginTimer"
        internal const val AGENT_VERSION = "1.3.2"

        // Keys that can stop a ringing timer; BACK is not among them.
        val HANDLED_KEYS_ON_TIMER_RING = setOf(
            KeyCode.SELECT,
            KeyCode.OVERLAY,
            KeyCode.MIC,
            KeyCode.VOL_PLUS,
            KeyCode.VOL_MINUS
        )
    }

}
