/*
 * Routes remote-control key events and overlay intents for the overlay screen. D-pad keys go to
 * the injected UserGesturesAgent, while MIC, OVERLAY and IGNORED keys become RCUEvent press or
 * release events on a shared flow that this class exposes as an ObserveRCUEventsUseCase. A
 * NORTADOR_OVERLAY intent carries JSON params that are decoded to a direction, then turned into an
 * open or close WidgetCommand. Any other intent falls back to the DesktopAppAgent default.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import mu.KLogger
import mu.KotlinLogging
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEventAction
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUEventsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase
import org.nortador.sharedui.viewmodels.usecases.RCUButton
import org.nortador.sharedui.viewmodels.usecases.RCUEvent
import org.nortador.sharedui.viewmodels.usecases.WidgetCommand

class OverlayAgent(
    private val userGestureAgent: UserGesturesAgent,
    private val observeWidgetCommandsUseCase: ObserveWidgetCommandsUseCase
) : DesktopAppAgent, ObserveRCUEventsUseCase {

    private val logger: KLogger = KotlinLogging.logger {}
    override val agentName: String = "Overlay"
    override var agentVersion: String = "1.0.0"

    /**
     * No replay or extra buffer, so emit suspends until every current collector takes the event,
     * and an event emitted with no collectors is dropped.
     */
    private val _overlayRcuEventsFlow = MutableSharedFlow<RCUEvent>()

    private val _dpadKeyCodes = setOf(
        KeyCode.UP, KeyCode.DOWN,
        KeyCode.LEFT, KeyCode.RIGHT,
        KeyCode.SELECT, KeyCode.BACK,
    )
    private val _specificKeyCodes = setOf(
        KeyCode.MIC, KeyCode.OVERLAY
    )
    private val _ignoredKeyCodes = setOf(
        KeyCode.IGNORED
    )
    /**
     * The union of all three sets, published as managedShortPressKeyCodes.
     */
    private val _managedKeyCodes = _dpadKeyCodes + _specificKeyCodes + _ignoredKeyCodes

    override val managedShortPressKeyCodes: Set<KeyCode> get() = _managedKeyCodes
    override val rcuEvents: SharedFlow<RCUEvent>
        get() = _overlayRcuEventsFlow.asSharedFlow()

    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        when (intent.intent) {
            Intents.NORTADOR_OVERLAY -> {
                // A null params throws here. The default Json also throws on unknown keys or a
                // missing overlay_direction.
                val overlayParams = Json.decodeFromJsonElement<OverlayParams>(intent.params!!)
                handleOverlayVisibilityCommand(overlayParams)
            }

            else -> {
                // defer to default implementation
                super.handleIntent(intent, intentContext)
            }
        }
    }

    override suspend fun handleKeyEvent(event: KeyEvent) {
        // Branches are tried in order, so a code takes the first set containing it; BACK sits in
        // the d-pad set and goes to userGestureAgent.
        when (event.keyCode) {
            in _dpadKeyCodes -> userGestureAgent.handleKeyEvent(event)
            in _specificKeyCodes -> processSpecificKeyEvents(event)
            in _ignoredKeyCodes -> processSpecificKeyEvents(event)
            else -> logger.warn { "Received unexpected key event: ${event.keyCode}" }
        }
    }

    private suspend fun processSpecificKeyEvents(event: KeyEvent) {
        // A code with no button mapping yields null, and nothing is emitted.
        val rcuButton = when (event.keyCode) {
            KeyCode.MIC -> RCUButton.MIC
            KeyCode.OVERLAY -> RCUButton.OVERLAY
            KeyCode.BACK -> RCUButton.BACK
            KeyCode.IGNORED -> RCUButton.IGNORED
            else -> null
        }

        if (rcuButton != null) {
            // Down maps to ButtonPressed and Up to ButtonReleased, so one key tap produces two
            // events in that order.
            val eventToEmit = when (event.keyAction) {
                KeyEventAction.Down -> RCUEvent.ButtonPressed(rcuButton)
                KeyEventAction.Up -> RCUEvent.ButtonReleased(rcuButton)
            }
            _overlayRcuEventsFlow.emit(eventToEmit)
        }
    }

    private suspend fun handleOverlayVisibilityCommand(params: OverlayParams) {
        // The match is exact and case-sensitive: "open" pushes OPEN_NORTADOR, but "Open" only logs
        // a warning.
        when (params.overlay_direction) {
            Intents.NORTADOR_OVERLAY_OPEN -> observeWidgetCommandsUseCase.pushCommand(WidgetCommand.OPEN_NORTADOR)
            Intents.NORTADOR_OVERLAY_CLOSE -> observeWidgetCommandsUseCase.pushCommand(WidgetCommand.CLOSE_NORTADOR)
            else -> logger.warn { "Received unexpected overlay command: ${params.overlay_direction}" }
        }
    }

    /**
     * The intent name plus the two values accepted for overlay_direction.
     */
    object Intents {
        const val NORTADOR_OVERLAY = "NORTADOR_OVERLAY"
        const val NORTADOR_OVERLAY_OPEN = "open"
        const val NORTADOR_OVERLAY_CLOSE = "close"
    }

    @Serializable
    data class OverlayParams(val overlay_direction: String)
}
