/*
 * Declares a Boolean restart-reminder flow plus callbacks for the enable-permissions click and
 * keyboard-hook registration failure.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.Flow

interface AccessibilityPermissionsRestartReminderUseCase {
    val notifyUserAccessibilityPermissionsRestartReminder: Flow<Boolean>

    fun enablePermissionsClicked()
    fun keyboardHookRegistrationFailed(failed: Boolean)
}
