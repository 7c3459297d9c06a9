/*
 * Non-suspending queries for dongle and remote specs and MAC addresses, with no battery level.
 */
package org.nortador.desktopapp.coresdk.usb

import org.nortador.desktopapp.service.rcu.DeviceSpecs

interface USBStaticRemoteInfoProvider {
    fun dongleSpecs(): DeviceSpecs?

    fun remoteSpecs(): DeviceSpecs?

    fun dongleMacAddress(): String?

    fun remoteMacAddress(): String?
}
