/*
 * Closed set of three permission outcomes, so a when over them needs no else.
 */
package org.nortador.desktopapp.permissions

sealed interface PermissionStatus {
    data object Granted : PermissionStatus
    data object Denied : PermissionStatus
    data object NotDetermined : PermissionStatus
}
