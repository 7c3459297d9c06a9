/*
 * Keeps firmware metadata for the dongle and the remote in a single preferences record. Each
 * update method copies the current record and overwrites only the four fields of one device:
 * hardware version, firmware version, download URL and file name. Fields the updates do not name,
 * such as updateAvailable and the two ignore flags, keep their stored values. When nothing is
 * stored, a default record is saved first.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.service.rcu.Firmware
import org.nortador.desktopapp.storage.FirmwareVersionMetaData
import org.nortador.desktopapp.storage.FirmwareVersionMetaDataDao

class FirmwareVersionMetaDataDaoModernImpl(private val preferencesFileStorage: PreferencesFileStorage) : FirmwareVersionMetaDataDao {

    /**
     * Touches only the remote fields, so the stored dongle fields stay as they were.
     */
    override fun updateRemoteMetadata(metadata: Firmware): FirmwareVersionMetaData =
        update {
            copy(
                remoteHardwareVersion = metadata.hardwareVersion,
                remoteFirmwareVersion = metadata.firmwareVersion,
                remoteDownloadUrl = metadata.downloadUrl,
                remoteFileName = metadata.fileName,
            )
        }

    /**
     * Touches only the dongle fields, so the stored remote fields stay as they were.
     */
    override fun updateDongleMetadata(metadata: Firmware): FirmwareVersionMetaData =
        update {
            copy(
                dongleHardwareVersion = metadata.hardwareVersion,
                dongleFirmwareVersion = metadata.firmwareVersion,
                dongleDownloadUrl = metadata.downloadUrl,
                dongleFileName = metadata.fileName,
            )
        }

    override fun get(): FirmwareVersionMetaData =
        preferencesFileStorage.firmwareVersionMetaData ?: DefaultEntities.defaultFirmwareVersionMetaData.also { preferencesFileStorage.firmwareVersionMetaData = it }

    /**
     * Reads the record, applies the copy and saves the result.
     */
    private fun update(operation: FirmwareVersionMetaData.() -> FirmwareVersionMetaData): FirmwareVersionMetaData =
        get().run(operation).also { preferencesFileStorage.firmwareVersionMetaData = it }
}
