package org.nortador.diagnostics.checkers

/**
 * The details are null when the dongle could not be read.
 */
data class DongleData(
    val isConnected: Boolean,
    val serialNumber: String?,
    val firmwareVersion: String?,
    val hardwareVersion: String?,
)

/**
 * Suspending source of the dongle state that the diagnostics checkers report.
 */
interface DongleProvider {
    suspend fun provide(): DongleData
}
