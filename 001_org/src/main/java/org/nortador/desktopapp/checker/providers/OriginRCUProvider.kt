/*
 * Collects the remote control's firmware and hardware versions from the USB remote info into
 * RCUData for diagnostics.
 */
package org.nortador.desktopapp.checker.providers

import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.diagnostics.checkers.RCUData
import org.nortador.diagnostics.checkers.RCUProvider

internal class OriginRCUProvider(
    private val remoteInfo: USBRemoteInfoProvider,
): RCUProvider {
    override suspend fun provide(): RCUData {
        return RCUData(
            firmwareVersion = remoteInfo.getRemoteSpecs()?.firmwareVersion?.version,
            hardwareVersion = remoteInfo.getRemoteSpecs()?.hardwareVersion?.version
        )
    }
}
