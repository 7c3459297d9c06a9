/*
 * Suspending queries for dongle and remote specs, their MAC addresses, and the remote battery
 * level; every result may be null.
 */
package org.nortador.desktopapp.coresdk.usb

import org.nortador.desktopapp.service.rcu.DeviceSpecs

interface USBRemoteInfoProvider {
    suspend fun getDongleSpecs(): DeviceSpecs?

    suspend fun getRemoteSpecs(): DeviceSpecs?

    suspend fun getDongleMacAddress(): String?

    suspend fun getRemoteMacAddress(): String?

    suspend fun getRemoteBatteryLevel(): Int?
}
