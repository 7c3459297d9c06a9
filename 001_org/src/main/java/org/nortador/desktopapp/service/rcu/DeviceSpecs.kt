package org.nortador.desktopapp.service.rcu

import org.nortador.desktopapp.service.rcu.Version.Companion.isGreater

/**
 * Versions read from an attached dongle or remote.
 */
data class DeviceSpecs(
    val hardwareVersion: HardwareVersion,
    val firmwareVersion: FirmwareVersion,
    val androidVersion: String? = null,
) {
    /**
     * A firmware applies only to the same hardware version, and is needed only when it is newer
     * than the firmware the device runs.
     */
    fun requireUpdate(hardwareVersion: HardwareVersion, firmwareVersion: FirmwareVersion): Boolean =
        hardwareVersion.version() == this.hardwareVersion.version() &&
            firmwareVersion.version().isGreater(this.firmwareVersion.version())

    fun requireUpdate(hardwareVersion: String, firmwareVersion: String): Boolean =
        requireUpdate(HardwareVersion(hardwareVersion), FirmwareVersion(firmwareVersion))
}
