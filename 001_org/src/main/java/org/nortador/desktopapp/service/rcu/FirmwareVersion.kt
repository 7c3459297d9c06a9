/*
 * Serializable wrapper for a firmware version string, parsed into a Version on each call.
 */
package org.nortador.desktopapp.service.rcu

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class FirmwareVersion(val version: String) {
    fun version(): Version = Version.of(version)
}
