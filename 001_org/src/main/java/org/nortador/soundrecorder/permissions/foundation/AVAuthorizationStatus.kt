/*
 * Maps a raw authorization status number from native calls to one of four entries, narrowing
 * NativeLong to Long to Int before matching.
 */
package org.nortador.soundrecorder.permissions.foundation

import com.sun.jna.NativeLong

public enum class AVAuthorizationStatus(public val value: Int) {
    NOT_DETERMINED(0),
    RESTRICTED(1),
    DENIED(2),
    AUTHORIZED(3);

    public companion object {
        @JvmStatic
        public fun byValue(value: NativeLong?): AVAuthorizationStatus? =
            byValue(value?.toLong())

        private fun byValue(value: Long?): AVAuthorizationStatus? =
            byValue(value?.toInt())

        /**
         * Returns null for null input or for any number that matches no entry.
         */
        public fun byValue(value: Int?): AVAuthorizationStatus? =
            AVAuthorizationStatus.entries.firstOrNull { status ->
                status.value == value
            }
    }
}
