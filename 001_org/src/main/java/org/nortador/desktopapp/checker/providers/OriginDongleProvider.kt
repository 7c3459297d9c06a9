/*
 * Gathers the dongle's connection flag, serial number, firmware version and hardware version into
 * one DongleData for diagnostics. The serial number is taken from the dongle's MAC address. The
 * two versions each come from a separate call for the dongle specs.
 */
package org.nortador.desktopapp.checker.providers

import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.diagnostics.checkers.DongleData
import org.nortador.diagnostics.checkers.DongleProvider
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase

internal class OriginDongleProvider(
    private val observeDongleConnectionStateUseCase: ObserveDongleConnectionStateUseCase,
    private val remoteInfo: USBRemoteInfoProvider,
): DongleProvider {
    override suspend fun provide(): DongleData {
        val dongleConnectionState = observeDongleConnectionStateUseCase.isDongleConnected
        val serialNumber = remoteInfo.getDongleMacAddress()
        // If the specs object or its version is missing, the field becomes null and provide does
        // not fail.
        val firmwareVersion = remoteInfo.getDongleSpecs()?.firmwareVersion?.version
        val hardwareVersion = remoteInfo.getDongleSpecs()?.hardwareVersion?.version
        // The connection state is read only after the dongle details have been fetched
        return DongleData(
            isConnected = dongleConnectionState.value,
            serialNumber = serialNumber,
            firmwareVersion = firmwareVersion,
            hardwareVersion = hardwareVersion
        )
    }
}
