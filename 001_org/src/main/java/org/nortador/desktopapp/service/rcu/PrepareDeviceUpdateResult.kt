/*
 * Describes how preparing a device update ended; only success carries the update information.
 */
package org.nortador.desktopapp.service.rcu

import org.nortador.desktopapp.coresdk.usb.USBRemoteUpdateInformation

internal sealed class PrepareDeviceUpdateResult {
    data object NotRequired : PrepareDeviceUpdateResult()
    data object Failed : PrepareDeviceUpdateResult()
    data class Succeeded(val updateInformation: USBRemoteUpdateInformation) : PrepareDeviceUpdateResult()
}
