package org.nortador.diagnostics.checkers

import org.nortador.diagnostics.Checker
import org.nortador.diagnostics.dashesIfNoValue
import org.nortador.diagnostics.models.CheckResult
import org.nortador.diagnostics.models.CheckerConfig
import org.nortador.diagnostics.models.CheckerMessages
import org.nortador.diagnostics.yesOrNo

/**
 * Passes when the USB dongle is connected, and lists what could be read from it.
 */
class DongleChecker(
    private val dongleProvider: DongleProvider
) : Checker {

    override suspend fun check(): CheckResult {
        // Provided once, so every line below reads from the same dongle object.
        val dongle = dongleProvider.provide()
        // The status depends only on isConnected; a missing serial number or version prints as
        // dashes but does not fail the check.
        return CheckResult(
            status = dongle.isConnected,
            0,
            assertions = listOf(
                "Dongle connected: ${dongle.isConnected.yesOrNo()}",
                "Dongle serial number: ${dongle.serialNumber.dashesIfNoValue()}",
                "Dongle firmware version: ${dongle.firmwareVersion.dashesIfNoValue()}",
                "Dongle hardware version: ${dongle.hardwareVersion.dashesIfNoValue()}",
            )
        )
    }

    override fun configuration(): CheckerConfig =
        CheckerConfig(
            messages = CheckerMessages(
                success = "The dongle is connected",
                failure = listOf(
                    "The dongle is not connected; plug it into a USB port of this computer",
                ),
                inProgress = "Checking the dongle"
            )
        )
}
