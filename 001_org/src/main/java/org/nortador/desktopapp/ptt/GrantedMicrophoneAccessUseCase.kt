/*
 * Permission source that always reports microphone access as granted: its flow holds true and
 * never changes, and asking for permission throws, since there is nothing left to request.
 */
package org.nortador.desktopapp.ptt

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase

class GrantedMicrophoneAccessUseCase : ObserveMicrophonePermissionsStateUseCase {

    override val hasRecordPermissions: StateFlow<Boolean> = MutableStateFlow(true).asStateFlow()

    override fun requestRecordPermission(): Unit = throw UnsupportedOperationException("Permission already granted") // already granted
}
