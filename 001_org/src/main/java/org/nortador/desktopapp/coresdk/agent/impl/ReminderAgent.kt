/*
 * Turns SHOW_REMINDER actions into ReminderRequest values and publishes them to observers through
 * reminders. Any other action goes to the inherited DesktopAppAgent handling. The agent manages no
 * key codes, and handleKeyEvent throws.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.util.getString
import org.nortador.agent.util.requireString
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.sharedui.viewmodels.usecases.ObserveReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.ReminderRequest

internal class ReminderAgent : DesktopAppAgent, ObserveReminderUseCase {

    companion object {
        internal const val ShowReminderActionName = "SHOW_REMINDER"
        internal const val showReminderTextParam = "text"
        internal const val showReminderIdParam = "reminderId"
        internal const val showReminderLinkParam = "url"
    }

    /**
     * Resolves to "ReminderAgent"; this is the name ProcessedOperationsImpl.listen(agentName)
     * compares against when it filters.
     */
    override val agentName: String = ReminderAgent::class.simpleName!!
    override var agentVersion: String = "1.0.0"
    /**
     * With no replay, a request emitted while nobody collects is lost, and late subscribers see
     * only later requests. The single extra slot lets emit return at once while one value is still
     * pending for slow collectors.
     */
    private val reminderRequests: MutableSharedFlow<ReminderRequest> =
        MutableSharedFlow(replay = 0, extraBufferCapacity = 1)

    override val managedShortPressKeyCodes: Set<KeyCode>
        get() = emptySet()

    override suspend fun handleKeyEvent(event: KeyEvent) {
        throw UnsupportedOperationException()
    }

    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        when (action.action) {
            // Text and reminderId are read with requireString, but the link uses getString, so a
            // missing url parameter is handled differently from the other two.
            ShowReminderActionName -> reminderRequests.emit(
                ReminderRequest(
                    text = action.requireString(showReminderTextParam),
                    reminderId = action.requireString(showReminderIdParam),
                    reminderLink = action.getString(showReminderLinkParam)
                )
            )
            else -> super.handleAction(action, actionContext)
        }
    }

    /**
     * Each read wraps the same underlying flow as a read-only view, so outside callers cannot emit
     * into it.
     */
    override val reminders: SharedFlow<ReminderRequest>
        get() = reminderRequests.asSharedFlow()
}
