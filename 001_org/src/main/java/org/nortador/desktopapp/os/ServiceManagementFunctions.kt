/*
 * JNA mapping of the macOS ServiceManagement function that enables or disables a login item.
 */
package org.nortador.desktopapp.os

import com.sun.jna.Library
import com.sun.jna.platform.mac.CoreFoundation

interface ServiceManagementFunctions : Library {
    fun SMLoginItemSetEnabled(identifier: CoreFoundation.CFStringRef?, enabled: Boolean): Boolean
}
