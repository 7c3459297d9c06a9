/*
 * Asks AVCaptureDevice to request access for a permission type's media-type name, wrapped as an
 * NSString, and returns nothing to the caller.
 */
package org.nortador.soundrecorder.permissions.mac

import org.nortador.soundrecorder.permissions.foundation.AVCaptureDevice
import org.nortador.soundrecorder.permissions.foundation.NSString

internal class RequestAccessForPermissionType {
    operator fun invoke(permissionType: PermissionType) {
        AVCaptureDevice
            .requestAccessForMediaType(NSString(permissionType.name))
    }
}
