/*
 * Returns the stored device id, or "unknown" when the DAO read throws or yields no id.
 */
package org.nortador.desktopapp.device

import org.nortador.desktopapp.storage.DeviceDataDao

internal class GetDeviceId(
    private val deviceDataDao: DeviceDataDao
) {
    operator fun invoke(): String =
        runCatching { deviceDataDao.get().deviceId }.getOrNull() ?: "unknown"
}
