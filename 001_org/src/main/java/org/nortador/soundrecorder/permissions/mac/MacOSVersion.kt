package org.nortador.soundrecorder.permissions.mac

import kotlin.comparisons.compareValuesBy

/**
 * Holds a three-part macOS version ordered part by part, with major first, then minor, then patch,
 * so 10.15.0 sorts above 10.14.7.
 */
internal data class MacOSVersion(
    val major: Int,
    val minor: Int,
    val patch: Int,
): Comparable<MacOSVersion> {
    companion object {
        /**
         * Unknown is 0.0.0, so it sorts below every real version, including Mojave.
         */
        val Unknown: MacOSVersion = MacOSVersion(major = 0, minor = 0, patch = 0)
        val Mojave: MacOSVersion = MacOSVersion(major = 10, minor = 14, patch = 0)
    }

    override fun compareTo(other: MacOSVersion): Int =
        compareValuesBy(this, other,
            { it.major },
            { it.minor },
            { it.patch },
        )
}
