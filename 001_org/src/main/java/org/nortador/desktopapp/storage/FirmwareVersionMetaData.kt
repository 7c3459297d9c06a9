package org.nortador.desktopapp.storage

import kotlinx.serialization.Serializable
import org.nortador.desktopapp.service.rcu.FileName
import org.nortador.desktopapp.service.rcu.FirmwareUrl
import org.nortador.desktopapp.service.rcu.FirmwareVersion
import org.nortador.desktopapp.service.rcu.HardwareVersion

/**
 * The newest firmware found for the dongle and for the remote; the version fields stay null until
 * a firmware check has stored one.
 */
@Serializable
data class FirmwareVersionMetaData(
    val dongleHardwareVersion: HardwareVersion?,
    val dongleFirmwareVersion: FirmwareVersion?,
    val dongleDownloadUrl: FirmwareUrl?,
    val dongleFileName: FileName?,
    val remoteHardwareVersion: HardwareVersion?,
    val remoteFirmwareVersion: FirmwareVersion?,
    val remoteDownloadUrl: FirmwareUrl?,
    val remoteFileName: FileName?,
    val updateAvailable: Boolean,
    val ignorePreviousRemoteUpdate: Boolean,
    val ignorePreviousDongleUpdate: Boolean,
)
