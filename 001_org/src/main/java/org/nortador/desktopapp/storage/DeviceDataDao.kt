package org.nortador.desktopapp.storage

interface DeviceDataDao {
    /**
     * Both ids are saved together; returns the resulting device data.
     */
    fun saveDeviceIds(deviceId: String, alternateId: String): DeviceData
    fun updateVersion(browserAgentVersion: String): DeviceData
    fun get(): DeviceData
}
