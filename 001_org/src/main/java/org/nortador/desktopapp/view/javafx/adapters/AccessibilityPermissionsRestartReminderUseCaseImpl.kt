/*
 * Decides whether to remind the user to restart after granting accessibility permissions. The flag
 * is true only when the latest keyboard hook registration failed and more than a minute has passed
 * since the first enable-permissions click. Both public methods record state and then recompute
 * the flag, so it changes only on those calls, not as time passes.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeSource

class AccessibilityPermissionsRestartReminderUseCaseImpl(
    private val timeSource: TimeSource.WithComparableMarks = TimeSource.Monotonic
) : AccessibilityPermissionsRestartReminderUseCase {
    companion object {
        val timeoutUntilReminder = 1.minutes
    }

    /**
     * Set on the first click only; later clicks keep the earliest mark, so the minute counts from
     * the first click.
     */
    private var enablePermissionsClickedInstant: ComparableTimeMark? = null
    private var latestKeyboardHookRegistrationFailed = false

    private val _notifyUserAccessibilityPermissionsRestartReminder = MutableStateFlow(
        value = false
    )

    override val notifyUserAccessibilityPermissionsRestartReminder: Flow<Boolean> = _notifyUserAccessibilityPermissionsRestartReminder.asStateFlow()

    override fun enablePermissionsClicked() {
        val now = timeSource.markNow()
        if (enablePermissionsClickedInstant == null) {
            enablePermissionsClickedInstant = now
            updateReminder()
        }
    }

    override fun keyboardHookRegistrationFailed(failed: Boolean) {
        latestKeyboardHookRegistrationFailed = failed
        updateReminder()
    }

    private fun updateReminder() {
        _notifyUserAccessibilityPermissionsRestartReminder.update {
            if (!latestKeyboardHookRegistrationFailed) return@update false

            val instant = enablePermissionsClickedInstant ?: return@update false
            // If the first click is at mark 0 and a failed registration is reported 70 seconds
            // later, 70s > 60s gives true; at exactly 60s the result stays false.
            timeSource.markNow() - instant > timeoutUntilReminder
        }
    }

}
