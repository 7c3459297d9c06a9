/*
 * Parses the host macOS version string into a MacOSVersion, accepting major, major.minor or
 * major.minor.patch with missing parts as zero, and caches the first successful parse.
 */
package org.nortador.soundrecorder.permissions.mac

import java.util.regex.Pattern
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS

internal class GetMacOSVersion {
    // Once parsed, the version is reused for every later call
    private var cache: MacOSVersion? = null

    companion object {
        private val VERSIONING_PATTERN: Pattern = Pattern.compile("^(?<major>\\d+)(?:\\.(?<minor>\\d+)(?:\\.(?<patch>\\d+)){0,1}){0,1}$")
    }

    operator fun invoke(
        version: String = HostOS.hostOs.let {
            // The default is evaluated on every call, even when cached, so calling without an
            // argument on another OS throws IllegalStateException.
            check(it == OS.MacOS) { "GetMacOSVersion should only be invoked on macOS devices" }
            it.version
        },
    ): MacOSVersion =
        cache ?: run {
            val matcher = VERSIONING_PATTERN.matcher(version)
            // A non-matching string is not cached, so a later call parses again.
            if (!matcher.matches()) return MacOSVersion.Unknown

            val major = matcher.group("major")?.toInt() ?: 0
            val minor = matcher.group("minor")?.toInt() ?: 0
            // For example, "14.2" yields 14.2.0.
            val patch = matcher.group("patch")?.toInt() ?: 0
            MacOSVersion(major = major, minor = minor, patch = patch)
                .also { cache = it }
        }
}
