/*
 * Records microphone-permission grants in the error state, raises an avatar event, then reports
 * the flag to mic diagnostics.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.res.Strings

internal class MicPermissionCollector(
    private val viewModel: StatusViewModelImpl,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._errorState.update { it.copy(hasRecordPermissions = value) }

        // The event carries a bound reference to requestRecordPermission, so whoever handles it
        // can request the permission through the view model's use case.
        viewModel.emitAvatarEvent(
            SoloAvatarEvent.MicrophoneRecordPermissionsChanged(
                message = Strings.MIC_PERMISSIONS_NOT_GRANTED_MESSAGE,
                microphonePermissionsAreGranted = value,
                requestRecordPermissionsFunction = viewModel.observeMicrophonePermissionsStateUseCase::requestRecordPermission,
            ),
        )
        viewModel.statusDiagnosticEvents.accessMic(value)
    }
}
