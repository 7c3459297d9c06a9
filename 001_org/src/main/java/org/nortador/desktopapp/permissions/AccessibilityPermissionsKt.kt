/*
 * Maps a native integer reply: 0 denied, 1 granted, else undetermined.
 */
package org.nortador.desktopapp.permissions

internal fun Int.toPermissionStatus(): PermissionStatus = when (this) {
    0 -> PermissionStatus.Denied
    1 -> PermissionStatus.Granted
    else -> PermissionStatus.NotDetermined
}
