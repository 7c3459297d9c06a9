package org.nortador.desktopapp.storage

import org.nortador.desktopapp.service.rcu.Firmware

interface FirmwareVersionMetaDataDao {
    /**
     * Each side is updated on its own; returns the whole record afterwards.
     */
    fun updateRemoteMetadata(metadata: Firmware): FirmwareVersionMetaData
    fun updateDongleMetadata(metadata: Firmware): FirmwareVersionMetaData
    fun get(): FirmwareVersionMetaData
}
