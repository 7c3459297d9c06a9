/*
 * Serializable wrapper for a hardware version string; version() parses it again through Version.of
 * on every call.
 */
package org.nortador.desktopapp.service.rcu

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class HardwareVersion(val version: String) {
    fun version(): Version = Version.of(version)
}
