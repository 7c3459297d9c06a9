/*
 * Maps a nullable AVAuthorizationStatus onto PermissionStatus.
 */
@file:JvmName("PermissionStatusKt")

package org.nortador.soundrecorder.permissions

import org.nortador.soundrecorder.permissions.foundation.AVAuthorizationStatus

internal fun AVAuthorizationStatus?.toPermissionStatus() =
    when (this) {
        // A null status is treated like NOT_DETERMINED rather than as a refusal.
        null,
        AVAuthorizationStatus.NOT_DETERMINED,
        -> PermissionStatus.NotDetermined

        // Restricted access is reported as Denied too.
        AVAuthorizationStatus.RESTRICTED,
        AVAuthorizationStatus.DENIED,
        -> PermissionStatus.Denied

        AVAuthorizationStatus.AUTHORIZED -> PermissionStatus.Granted
    }
