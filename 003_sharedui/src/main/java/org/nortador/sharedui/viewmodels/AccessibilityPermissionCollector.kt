/*
 * Collects an accessibility-permission flag and passes each value to the view model's error state,
 * then its avatar events, then its diagnostic events. It writes straight into the view model's
 * internal state, so it must be built with the same StatusViewModelImpl whose permission flow it
 * collects.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.res.Strings

internal class AccessibilityPermissionCollector(private val viewModel: StatusViewModelImpl) : FlowCollector<Boolean> {
    /**
     * The same granted flag goes to the error state, the avatar and diagnostics.
     */
    override suspend fun emit(value: Boolean) {
        viewModel._errorState.update { it.copy(areAccessibilityPermissionsGranted = value) }
        viewModel.emitAvatarEvent(
            SoloAvatarEvent.AccessibilityPermissionsHasChanged(
                message = Strings.ACCESSIBILITY_PERMISSIONS_NOT_GRANTED_MESSAGE,
                accessibilityPermissionsAreGranted = value,
                openAccessibilitySettingsFunction = OpenAccessibilitySettingsFunction(viewModel.openAccessibilitySettings)
            )
        )
        viewModel.statusDiagnosticEvents.accessKeyEvents(value)
    }
}
