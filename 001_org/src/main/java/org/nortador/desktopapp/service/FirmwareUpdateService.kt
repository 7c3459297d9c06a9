package org.nortador.desktopapp.service

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable
import org.nortador.desktopapp.storage.FirmwareVersionMetaData

interface FirmwareUpdateService {
    /**
     * True after a check found and downloaded newer firmware for the remote or the dongle.
     */
    val notifyUserOfUpdate: Flow<Boolean>

    val firmwareMetaData: FirmwareVersionMetaData

    suspend fun checkForUpdates()

    /**
     * The firmware list published for a device: each map goes from hardware version to the
     * firmware for it. The new map is used when the list carries one.
     */
    interface ApiRCUFirmwareList {
        val hardwareFirmwareMap: List<Map<String, ApiRCUHardware>>
        val hardwareFirmwareMapNew: List<Map<String, ApiRCUHardware>>?
    }

    @Serializable
    data class RCUFirmwareList(
        override val hardwareFirmwareMap: List<Map<String, ApiRCUHardware>>,
        override val hardwareFirmwareMapNew: List<Map<String, ApiRCUHardware>>? = null,
    ) : ApiRCUFirmwareList

    @Serializable
    data class DongleFirmwareList(
        override val hardwareFirmwareMap: List<Map<String, ApiRCUHardware>>,
        override val hardwareFirmwareMapNew: List<Map<String, ApiRCUHardware>>? = null,
    ) : ApiRCUFirmwareList

    @Serializable
    data class ApiRCUHardware(
        val firmwareVersion: String,
        val fileName: String,
        val url: String,
    )
}
