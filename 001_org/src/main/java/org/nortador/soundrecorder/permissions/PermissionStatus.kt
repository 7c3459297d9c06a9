/*
 * Three possible permission outcomes, which toPermissionStatus maps AVAuthorizationStatus values
 * onto.
 */
package org.nortador.soundrecorder.permissions

sealed interface PermissionStatus {
    data object Granted : PermissionStatus
    data object Denied : PermissionStatus
    data object NotDetermined : PermissionStatus
}
