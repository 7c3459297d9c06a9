/*
 * Wraps another OpenAccessibilitySettings so that each open request first tells the
 * restart-reminder use case that enabling permissions was clicked, and then delegates.
 */
package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenAccessibilitySettings

class OpenAccessibilitySettingsReminderDecorator(
    private val openAccessibilitySettings: OpenAccessibilitySettings,
    private val accessibilityPermissionsRestartReminderUseCase: AccessibilityPermissionsRestartReminderUseCase,
) : OpenAccessibilitySettings {

    override operator fun invoke() {
        // Runs before delegating, so the click is recorded even if opening the settings throws.
        accessibilityPermissionsRestartReminderUseCase.enablePermissionsClicked()
        openAccessibilitySettings.invoke()
    }
}
