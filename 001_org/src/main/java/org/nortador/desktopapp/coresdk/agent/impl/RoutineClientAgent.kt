/*
 * Sends remote-control shortcut key releases, a previous-command intent and routine set and delete
 * actions on to a ShortcutService. Each key event passes three filters in order before it runs: it
 * must be a key-up, the dampener must allow it, and the key must be available in the service or be
 * one of the four managed codes. Action params arrive as JSON and are decoded with a lenient Json
 * instance. Missing params and unrecognised names fall back to the DesktopAppAgent defaults.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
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
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.storage.ShortcutData

class RoutineClientAgent(
    private val shortcutService: ShortcutService,
    config: StageConfig
) : DesktopAppAgent {
    override val agentName: String = RoutineClientAgent::class.simpleName!!
    override var agentVersion: String = "1.1.0"
    private val logger: KLogger = KotlinLogging.logger { }
    /**
     * ignoreUnknownKeys lets params that carry extra fields decode into ShortcutData or
     * DeleteShortcut instead of failing.
     */
    private val serializer = Json { ignoreUnknownKeys = true }

    private val managedKeyCodes = setOf(KeyCode.SHORTCUT_1, KeyCode.SHORTCUT_2, KeyCode.SHORTCUT_3, KeyCode.SHORTCUT_4)
    /**
     * The dampener is built over the same four codes that managedShortPressKeyCodes exposes, so
     * the two sets stay in step.
     */
    private val keyEventDampener: KeyEventDampener = KeyEventDampenerImpl(managedKeyCodes, config)

    override val managedShortPressKeyCodes: Set<KeyCode> get() = managedKeyCodes

    override suspend fun handleKeyEvent(event: KeyEvent) {
        // Only process key-up events
        if (event.keyAction != KeyEventAction.Up) return

        // The dampener check comes before the shortcut checks, so a key it rejects is dropped
        // without a warning.
        if (!keyEventDampener.allow(event.keyCode)) return

        // The event goes through if either test holds, so only keys that fail both are logged and
        // skipped.
        if (!isShortcutEvent(event) && !managedKeyCodes.contains(event.keyCode)) {
            logger.warn { "Received unexpected key event: ${event.keyCode}" }
            return
        }

        shortcutService.execute(event.keyCode)
    }

    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        if (intent.intent == PREVIOUS_COMMAND_INTENT_ACTION_NAME) {
            // This intent is handled here alone and never reaches the default handler.
            shortcutService.processPreviousTranscription(intentContext.requestId)
            return
        }
        super.handleIntent(intent, intentContext)
    }

    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        when (action.action) {
            SET_ROUTINE_ACTION -> {
                // With null params, the elvis hands the action to the default handler; malformed
                // params make the decode throw out of this method.
                action.params?.let { params ->
                    val shortcutData = serializer.decodeFromJsonElement<ShortcutData>(params)
                    shortcutService.update(shortcutData)
                } ?: super.handleAction(action, actionContext)
            }
            DELETE_ROUTINE_ACTION -> {
                action.params?.let { params ->
                    val deleteShortcut = serializer.decodeFromJsonElement<DeleteShortcut>(params)
                    shortcutService.delete(deleteShortcut.keyCodes)
                } ?: super.handleAction(action, actionContext)
            }
            else -> super.handleAction(action, actionContext)
        }
    }

    fun isShortcutEvent(event: KeyEvent): Boolean {
        return shortcutService.isAvailable(event.keyCode)
    }

    /**
     * This is the params shape the delete action expects: an object holding a keyCodes list.
     */
    @Serializable
    private data class DeleteShortcut(
        val keyCodes: List<KeyCode>
    )

    companion object {
        const val SET_ROUTINE_ACTION = "SET_RCU_ROUTINE"
        const val DELETE_ROUTINE_ACTION = "DELETE_RCU_ROUTINE"
        const val PREVIOUS_COMMAND_INTENT_ACTION_NAME = "LAST_COMMAND_AS_SHORTCUT"
    }
}
