/*
 * Keeps device identifiers and the browser agent version in preferences file storage. On first
 * read it saves a default record with newly generated identifiers. Each update copies the stored
 * record and changes only the fields it names.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.storage.DeviceData
import org.nortador.desktopapp.storage.DeviceDataDao

class DeviceDataDaoModernImpl(private val preferencesFileStorage: PreferencesFileStorage) : DeviceDataDao {

    /**
     * Keeps the stored browserAgentVersion and replaces only the two identifiers.
     */
    override fun saveDeviceIds(deviceId: String, alternateId: String): DeviceData =
        update { copy(deviceId = deviceId, alternateId = alternateId) }

    override fun updateVersion(browserAgentVersion: String): DeviceData =
        update { copy(browserAgentVersion = browserAgentVersion) }

    /**
     * Writing the default here fixes the generated identifiers, so later reads return the same
     * ones.
     */
    override fun get(): DeviceData =
        preferencesFileStorage.deviceData ?: DefaultEntities.defaultDeviceData.also { preferencesFileStorage.deviceData = it }

    private fun update(operation: DeviceData.() -> DeviceData): DeviceData =
        get().run(operation).also { preferencesFileStorage.deviceData = it }
}
