/*
 * Binds the native ApplicationServices library through JNA; INSTANCE loads it once, when the
 * companion is first touched, for the process-trust check.
 */
package org.nortador.desktopapp.permissions

import com.sun.jna.Library
import com.sun.jna.Native

internal interface AccessibilityLibrary : Library {
    fun AXIsProcessTrustedWithOptions(kAXTrustedCheckOptionPrompt: Int): Int

    companion object {
        const val kAXTrustedCheckOptionPrompt = 0
        val INSTANCE: AccessibilityLibrary =
            Native.load("ApplicationServices", AccessibilityLibrary::class.java)
    }
}
