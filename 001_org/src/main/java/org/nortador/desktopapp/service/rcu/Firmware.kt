package org.nortador.desktopapp.service.rcu

/**
 * One firmware build offered for a hardware version.
 */
data class Firmware(
    val hardwareVersion: HardwareVersion,
    val firmwareVersion: FirmwareVersion,
    val fileName: FileName,
    val downloadUrl: FirmwareUrl,
)
