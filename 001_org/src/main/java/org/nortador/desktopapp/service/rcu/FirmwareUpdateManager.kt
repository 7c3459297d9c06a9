package org.nortador.desktopapp.service.rcu

import java.io.File

interface FirmwareUpdateManager {
    /**
     * Folder the firmware files are downloaded to.
     */
    val firmwareFolder: File

    /**
     * Null when no installed dongle is attached or the device does not answer.
     */
    suspend fun getAttachedDeviceVersion(deviceType: DeviceType): DeviceSpecs?

    suspend fun isDeviceUpdateRequired(deviceType: DeviceType, hardwareVersion: String, firmwareVersion: String): Boolean

    /**
     * Writes the stored firmware to the devices that need it; returns whether every write
     * succeeded.
     */
    suspend fun updateDevicesFirmware(): Boolean
}
