/*
 * Routes remote-control BACK releases and OPEN/CLOSE intents to the spotlight use cases, gated by
 * the remote config flag. A BACK release undoes the spotlight only when the flag is on. OPEN shows
 * the spotlight when the flag is on and otherwise falls to the interface's default handling. CLOSE
 * always hides. The remaining members only forward to the interface defaults.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEventContext
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.agent.KeyEventAction
import org.nortador.sharedui.viewmodels.usecases.HideSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.UndoSpotlightUseCase

class SpotlightAgent(
    private val showSpotlightUseCase: ShowSpotlightUseCase,
    private val hideSpotlightUseCase: HideSpotlightUseCase,
    private val undoSpotlightUseCase: UndoSpotlightUseCase,
    private val remoteConfig: RemoteConfig,
) : DesktopAppAgent {

    companion object {
        const val AGENT_NAME = "DesktopSpotlightAgent"
        const val AGENT_VERSION = "1.0.0"
    }

    override val agentName: String = AGENT_NAME
    override var agentVersion: String = AGENT_VERSION

    /**
     * Only a BACK release reaches undo: a press, any other key, or a release while the flag is off
     * does nothing.
     */
    override suspend fun handleKeyEvent(event: KeyEvent) {
        if (event.keyCode == KeyCode.BACK && event.keyAction == KeyEventAction.Up) {
            // Comparing with true treats a null config or a null flag as disabled.
            if (remoteConfig.get()?.enableSpotlight == true) {
                undoSpotlightUseCase()
            }
        }
    }

    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        // Intent names are matched exactly, so "open" in lower case goes to the else branch.
        when (intent.intent) {
            "OPEN" -> {
                if (remoteConfig.get()?.enableSpotlight == true) {
                    openSpotlight()
                } else {
                    // An OPEN while disabled is passed to the default handler instead of being
                    // dropped here.
                    super.handleIntent(intent, intentContext)
                }
            }

            "CLOSE" -> closeSpotlight()
            else -> super.handleIntent(intent, intentContext)
        }
    }

    private fun openSpotlight() {
        showSpotlightUseCase()
    }

    private fun closeSpotlight() {
        hideSpotlightUseCase()
    }

    /**
     * BACK is the one short-press key claimed, matching the check in the rcu KeyEvent handler
     * above.
     */
    override val managedShortPressKeyCodes: Set<KeyCode>
        get() = setOf(KeyCode.BACK)

    override val keyCodes: List<String>
        get() = super.keyCodes

    override val agentContext: StateFlow<JsonObject>?
        get() = super.agentContext

    override val managedLongPressKeyCodes: Set<KeyCode>
        get() = super.managedLongPressKeyCodes

    /**
     * This overload takes the agent KeyEvent with a context, unlike the rcu KeyEvent one above,
     * and only forwards it.
     */
    override suspend fun handleKeyEvent(keyEvent: org.nortador.agent.KeyEvent, keyEventContext: KeyEventContext) {
        super.handleKeyEvent(keyEvent, keyEventContext)
    }

    override suspend fun handleLongPressEvent(event: org.nortador.desktopapp.coresdk.rcu.KeyEvent) {
        super.handleLongPressEvent(event)
    }

    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        super.handleAction(action, actionContext)
    }
}
