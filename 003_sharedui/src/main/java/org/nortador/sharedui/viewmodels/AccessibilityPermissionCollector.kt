package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.res.Strings

private class AccessibilityPermissionCollector(private val viewModel: StatusViewModelImpl) : FlowCollector<Boolean> {
    /**
     * The same value is stored as "not granted" in error state yet passed as hasKeyboardAccess to
     * the avatar and to diagnostics.
     */
    override suspend fun emit(value: Boolean) {
        viewModel._errorState.update { it.copy(accessibilityPermissionsNotGranted = value) }
        viewModel.emitAvatarEvent(
            SoloAvatarEvent.AccessibilityPermissionsHasChanged(
                errorMessage = Strings.ACCESSIBILITY_PERMISSIONS_NOT_GRANTED_MESSAGE,
                hasKeyboardAccess = value,
                actionFunction = OpenAccessibilitySettingsFunction(viewModel.openAccessibilitySettings)
            )
        )
        viewModel.statusDiagnosticEvents.accessKeyEvents(value)
    }
}
