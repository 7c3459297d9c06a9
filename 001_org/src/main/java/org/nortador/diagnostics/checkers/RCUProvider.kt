package org.nortador.diagnostics.checkers

/**
 * Both versions are null when the remote could not be read through the dongle.
 */
data class RCUData(
    val firmwareVersion: String?,
    val hardwareVersion: String?,
)

/**
 * Suspending source of the remote's versions, read through the dongle.
 */
interface RCUProvider {
    suspend fun provide(): RCUData
}
