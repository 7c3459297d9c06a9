/*
 * Turns each Boolean from a flow into one of two restart-reminder events given at construction and
 * passes it to the view model.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

internal class AccessibilityPermissionsRestartReminderCollector constructor(
    private val viewModel: AvatarViewModelImpl,
    private val accessibilityPermissionsRestartReminderShow: SoloAvatarEvent.AccessibilityPermissionsRestartReminder,
    private val accessibilityPermissionsRestartReminderHide: SoloAvatarEvent.AccessibilityPermissionsRestartReminder
) : FlowCollector<Boolean> {
    /**
     * Every value sends an event, so a repeated true sends the show event again and a false always
     * sends the hide event.
     */
    override suspend fun emit(value: Boolean) {
        if (value) {
            viewModel.onAvatarEvent(accessibilityPermissionsRestartReminderShow)
        } else {
            viewModel.onAvatarEvent(accessibilityPermissionsRestartReminderHide)
        }
    }
}
