/*
 * Binds the native Foundation library through JNA and exposes the Objective-C runtime: look up a
 * class by name, register a selector by name, then send that selector to a receiver with the
 * objc_msgSend overload whose argument types fit.
 */
package org.nortador.soundrecorder.permissions.foundation

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLong
import com.sun.jna.Pointer

public interface Foundation : Library {
    public fun objc_msgSend(receiver: NativeLong?, selector: Pointer?): NativeLong?
    public fun objc_msgSend(receiver: Pointer?, selector: Pointer?, arg1: String?): NativeLong?
    public fun objc_msgSend(receiver: Pointer?, selector: Pointer?, arg1: NativeLong?): NativeLong?
    public fun objc_msgSend(receiver: Pointer?, selector: Pointer?, arg1: NativeLong?, arg2: Pointer?): NativeLong?
    public fun objc_getClass(className: String?): Pointer?
    public fun sel_registerName(selectorName: String?): Pointer?

    public companion object {
        // Loaded once, when the companion object is first initialized, and shared by every caller.
        @JvmField
        public val INSTANCE: Foundation = Native.load("Foundation", Foundation::class.java)
    }
}
