/*
 * Reads the current status for a permission type by wrapping its media-type name in an NSString,
 * asking AVCaptureDevice for the authorization status, and converting the result to
 * PermissionStatus.
 */
package org.nortador.soundrecorder.permissions.mac

import org.nortador.soundrecorder.permissions.PermissionStatus
import org.nortador.soundrecorder.permissions.toPermissionStatus
import org.nortador.soundrecorder.permissions.foundation.AVCaptureDevice
import org.nortador.soundrecorder.permissions.foundation.NSString

internal class GetPermissionStatus {
    operator fun invoke(permissionType: PermissionType): PermissionStatus =
        AVCaptureDevice
            .getAuthorizationStatus(NSString(permissionType.name))
            .toPermissionStatus()
}
