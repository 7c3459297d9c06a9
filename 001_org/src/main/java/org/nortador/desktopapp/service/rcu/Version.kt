/*
 * Parses version strings into four integer fields and orders them field by field. The parser keeps
 * the digits and dots before any '_' and splits on dots. Missing or unreadable fields become 0.
 * isGreater relies on the file-private compareTo below.
 */
package org.nortador.desktopapp.service.rcu

import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("Version")

data class Version(
    val major: Int,
    val minor: Int = 0,
    val patch: Int = 0,
    val rest: Int = 0
) {
    companion object {
        @JvmStatic
        @Suppress("MagicNumber")
        fun of(version: String): Version {
            // example version format: V 10.0.0.12_1000; everything after '_' is ignored
            val parts = version
                .substringBefore('_')
                .filter { it.isDigit() || it == '.' }
                .split('.')
                .map {
                    try {
                        it.toInt()
                    } catch (t: Throwable) {
                        logger.error("Failed to parse $it, of: $version", t)
                        0
                    }
                }

            // Parts past the fourth are dropped, so "V 10.0.0.12.7_1000" parses to 10.0.0.12.
            return Version(
                major = parts.getOrNull(0) ?: 0,
                minor = parts.getOrNull(1) ?: 0,
                patch = parts.getOrNull(2) ?: 0,
                rest = parts.getOrNull(3) ?: 0
            )
        }

        @JvmStatic
        @Suppress("MagicNumber")
        fun Version.isGreater(other: Version): Boolean {
            return this > other
        }
    }
}

private operator fun Version.compareTo(other: Version): Int {
    return if (this == other) {
        0
    } else if (this.major != other.major) {
        this.major.compareTo(other.major)
    } else if (this.minor != other.minor) {
        this.minor.compareTo(other.minor)
    } else if (this.patch != other.patch) {
        this.patch.compareTo(other.patch)
    } else if (this.rest != other.rest) {
        this.rest.compareTo(other.rest)
    } else {
        // Exhausted all checks, so they are the same.
        0
    }
}
