package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.delay
import mu.KLogger
import mu.KotlinLogging
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEventAction
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEventDampener
import org.nortador.desktopapp.coresdk.rcu.impl.KeyEventDampenerImpl
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.KeyboardService
import org.nortador.desktopapp.service.impl.WindowsUser32
import java.awt.event.KeyEvent as AwtKeyEvent

/**
 * Agent responsible for dealing with user gestures like lock/freeze.
 */
class UserGesturesAgent(
    private val keyboardService: KeyboardService,
    private val config: StageConfig,
    private val hostOs: OS
) : DesktopAppAgent {
    private val logger: KLogger = KotlinLogging.logger {}

    /**
     * Up and Down get separate dampeners, so an event in one direction never counts against the
     * other.
     */
    private val keyEventUpDampener: KeyEventDampener = KeyEventDampenerImpl(setOf(KeyCode.MISSION_CONTROL), config)
    private val keyEventDownDampener: KeyEventDampener = KeyEventDampenerImpl(emptySet(), config)

    override val agentName: String = AgentName
    override var agentVersion: String = "1.2.0"

    private val lockScreenIntents = listOf(lockScreenIntent, freezeScreenIntent)

    // Agent to manage only key event on the following key codes
    private val keyCodesManaged = setOf(
        KeyCode.UP,
        KeyCode.DOWN,
        KeyCode.LEFT,
        KeyCode.RIGHT,
        KeyCode.SELECT,
        KeyCode.BACK,
        KeyCode.MISSION_CONTROL
    )

    // This maps the aspects of RCU that this handler is responsible for as well as the corresponding AWT key code
    private val eventToAwt = mapOf(
        KeyCode.UP to AwtKeyEvent.VK_UP,
        KeyCode.DOWN to AwtKeyEvent.VK_DOWN,
        KeyCode.LEFT to AwtKeyEvent.VK_LEFT,
        KeyCode.RIGHT to AwtKeyEvent.VK_RIGHT,
        KeyCode.SELECT to AwtKeyEvent.VK_SPACE,
        KeyCode.BACK to AwtKeyEvent.VK_ESCAPE,
    )

    // Key Event, Short Press
    override val managedShortPressKeyCodes: Set<KeyCode>
        get() = keyCodesManaged

    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        if (!handleOperation(intent.intent)) {
            super.handleIntent(intent, intentContext)
        }
    }

    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        if (!handleOperation(action.action)) {
            super.handleAction(action, actionContext)
        }
    }

    private suspend fun handleOperation(operationName: String): Boolean {
        logger.debug { "Received operation: $operationName" }
        // Returns true when the operation is handled here. Any other name goes to the
        // DesktopAppAgent default handling in the callers.
        when(operationName) {
            in lockScreenIntents -> {
                when (hostOs) {
                    // On Windows the screen is locked through WindowsUser32 rather than the
                    // keyboard service. Every other OS uses the keyboard service.
                    OS.Windows -> WindowsUser32.lockScreen()
                    else -> keyboardService.lockScreen()
                }
                return true
            }

            missionControlIntent -> {
                keyboardService.missionControl()
                return true
            }
            takeScreenshotIntent -> {
                keyboardService.takeScreenshot()
                return true
            }
        }
        return false
    }

    override suspend fun handleKeyEvent(event: KeyEvent) {
        var processedEvent = false
        var hasResult = false
        if (event.keyAction == KeyEventAction.Up) {
            // Key Up is acted on only for MISSION_CONTROL. This dampener is the one built with
            // MISSION_CONTROL in its set, while the Down dampener gets an empty set.
            if (keyEventUpDampener.allow(event.keyCode)) {
                logger.debug { "Processing user gesture related with action: ${event.keyAction} and code ${event.keyCode}"
                }
                // The configured delay runs after the dampener check, so it is paid only by events
                // that will be processed.
                delay(config.applicationConfig.userGestureDelayWhenRCU)
                when (event.keyCode) {
                    KeyCode. MISSION_CONTROL -> {
                        keyboardService.missionControl()
                        processedEvent = true
                    }
                    else -> {}
                }
                hasResult = true
            }
        } else if (event.keyAction == KeyEventAction.Down) {
            if (keyEventDownDampener.allow(event.keyCode)) {
                logger.debug { "Processing user gesture related with action: ${event.keyAction} and code ${event.keyCode}"
                }
                delay(config.applicationConfig.userGestureDelayWhenRCU)
                // MISSION_CONTROL is managed but has no AWT mapping, so a Down on it falls through
                // and gets logged as unexpected.
                if (eventToAwt.keys.contains(event.keyCode)) {
                    val awtCode = eventToAwt.getValue(event.keyCode)
                    keyboardService.processCodes(listOf(awtCode))
                    processedEvent = true
                }
                hasResult = true
            }
        }

        // A warning is logged only when a dampener let the event through but no branch acted on
        // it, such as a Down on MISSION_CONTROL or an Up on an arrow key. Events blocked by a
        // dampener stay silent.
        if (hasResult && !processedEvent) {
            logger.warn { "Received unexpected key event: ${event.keyCode}" }
        }
    }

    companion object {
        /**
         * simpleName is non-null for a named class, so the !! cannot fail here.
         */
        private val AgentName = UserGesturesAgent::class.simpleName!!

        fun getAgentName() : String {
            return AgentName;
        }

        /**
         * Both names trigger the same lock action, so freezing the screen locks it.
         */
        const val lockScreenIntent = "LOCK_SCREEN"
        const val freezeScreenIntent = "FREEZE_SCREEN"

        const val missionControlIntent = "MISSION_CONTROL"
        const val takeScreenshotIntent = "TAKE_SCREENSHOT"
    }
}
