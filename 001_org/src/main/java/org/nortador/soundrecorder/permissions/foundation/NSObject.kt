/*
 * Wraps a native object id held as a NativeLong, so callers can test it against zero and send it a
 * release message.
 */
package org.nortador.soundrecorder.permissions.foundation

import com.sun.jna.NativeLong
import com.sun.jna.Pointer

public open class NSObject(
    @JvmField
    public val id: NativeLong,
) {
    public fun release() {
        Foundation.INSTANCE.objc_msgSend(id, releaseSelector)
    }

    public fun isNull(): Boolean =
        id == nullPointer

    public companion object {
        private val nullPointer: NativeLong = NativeLong(0)
        /**
         * Registered once and reused by every release call.
         */
        private val releaseSelector: Pointer? = Foundation.INSTANCE.sel_registerName("release")
    }
}
