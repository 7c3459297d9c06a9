/*
 * Exposes the current microphone permission status and a way to request that permission.
 */
package org.nortador.soundrecorder.permissions

interface PermissionsHandler {

    val microphonePermissions: PermissionStatus

    fun requestMicrophonePermissions()

}
