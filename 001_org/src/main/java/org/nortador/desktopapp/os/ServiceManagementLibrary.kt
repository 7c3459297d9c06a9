/*
 * Loads the macOS ServiceManagement framework through JNA with Rococoa's type mapper, and exposes
 * SMLoginItemSetEnabled taking a plain String bundle identifier.
 */
package org.nortador.desktopapp.os

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.platform.mac.CoreFoundation

import java.util.Collections

import org.rococoa.internal.RococoaTypeMapper

object ServiceManagementLibrary {

    /**
     * Loading happens during object initialization, so the first access fails if the framework
     * cannot be found.
     */
    private val instance = Native.load(
        "ServiceManagement",
        ServiceManagementFunctions::class.java,
        Collections.singletonMap(Library.OPTION_TYPE_MAPPER, RococoaTypeMapper())
    ) as ServiceManagementFunctions

    /**
     * Wraps the identifier in a new CFString on every call and returns the native Boolean result
     * unchanged.
     */
    fun SMLoginItemSetEnabled(bundleIdentifier: String, enabled: Boolean) =
        instance.SMLoginItemSetEnabled(CoreFoundation.CFStringRef.createCFString(bundleIdentifier), enabled)
}
