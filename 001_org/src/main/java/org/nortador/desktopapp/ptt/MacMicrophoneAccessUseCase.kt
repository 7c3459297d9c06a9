/*
 * Tracks macOS microphone permission as a StateFlow by polling the system status once a second in
 * the given scope. Polling starts at construction and is seeded with a synchronous check, and a
 * collector started in init logs the value. Requesting permission branches on the current status:
 * an undetermined status is requested from the system, a denied one opens the privacy settings
 * pane, and a granted one does nothing.
 */
package org.nortador.desktopapp.ptt

import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.soundrecorder.permissions.PermissionStatus
import org.nortador.soundrecorder.permissions.mac.GetMacOSVersion
import org.nortador.soundrecorder.permissions.mac.GetPermissionStatus
import org.nortador.soundrecorder.permissions.mac.MacOSVersion
import org.nortador.soundrecorder.permissions.mac.PermissionType
import org.nortador.soundrecorder.permissions.mac.RequestAccessForPermissionType

internal class MacMicrophoneAccessUseCase(
    private val desktopWrapper: DesktopWrapper,
    private val getPermissionStatus: GetPermissionStatus,
    private val requestAccessForPermissionType: RequestAccessForPermissionType,
    private val getMacOSVersion: GetMacOSVersion,
    scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) : ObserveMicrophonePermissionsStateUseCase {

    private val logger: KLogger = KotlinLogging.logger { }

    override val hasRecordPermissions: StateFlow<Boolean> = flow {
        while (true) {
            emit(getMicrophonePermissions() == PermissionStatus.Granted)
            delay(1000)
        }
    }.stateIn(scope, SharingStarted.Eagerly, getMicrophonePermissions() == PermissionStatus.Granted)

    init {
        scope.launch {
            // A StateFlow drops repeated equal values, so this logs on start and after each
            // change, not once per poll.
            hasRecordPermissions.collectLatest {
                logger.info { "Has record permission? $it" }
            }
        }
    }

    override fun requestRecordPermission() {
        when (getMicrophonePermissions()) {
            PermissionStatus.NotDetermined -> requestAccessForPermissionType(PermissionType.Microphone)
            // Denied access is not requested again; the user is sent to the microphone privacy
            // pane to change it by hand.
            PermissionStatus.Denied -> desktopWrapper.browse(URI(OPEN_MIC_PERMISSIONS_URI))
            PermissionStatus.Granted -> {}
        }
    }

    private fun getMicrophonePermissions(): PermissionStatus {
        // Before Mojave the status is never looked up and always counts as granted.
        return if (getMacOSVersion() < MacOSVersion.Mojave) PermissionStatus.Granted
        else getPermissionStatus(PermissionType.Microphone)
    }

    companion object {
        const val OPEN_MIC_PERMISSIONS_URI =
            "x-apple.systempreferences:com.apple.preference.security?Privacy_Microphone"
    }
}
