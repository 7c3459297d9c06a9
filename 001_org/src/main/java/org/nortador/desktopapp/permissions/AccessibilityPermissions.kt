/*
 * Reports accessibility permission: on macOS it asks the native trust check, and any other system
 * counts as granted.
 */
package org.nortador.desktopapp.permissions

import org.nortador.desktopapp.os.OS

class AccessibilityPermissions(private val os: OS) {

    fun hasPermissions(): Boolean {
        return if (os == OS.MacOS) getMacAccessibilityPermissions() else true
    }

    private fun getMacAccessibilityPermissions(): Boolean {
        val options = 0
        val status = AccessibilityLibrary.INSTANCE.AXIsProcessTrustedWithOptions(options)
        // Only a reply of 1 passes; 0 or any other value gives false.
        return status.toPermissionStatus() == PermissionStatus.Granted
    }
}
