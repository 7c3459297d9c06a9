/*
 * One firmware update entry: the target device type, the firmware file, and its start and end
 * commands.
 */
package org.nortador.desktopapp.coresdk.usb

import java.io.File
import org.nortador.desktopapp.service.rcu.DeviceType

data class USBRemoteUpdateInformation(
    val deviceType: DeviceType,
    val startUpdateCommand: String,
    val firmwareFile: File,
    val endCommand: String
)
