/*
 * Builds a SystemData snapshot of the app environment name, app version, device ID, region and
 * locale for diagnostics. Each value is read from the stage config, the device data store or the
 * localization service at the time provide is called.
 */
package org.nortador.desktopapp.checker.providers

import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.diagnostics.dashesIfNoValue
import org.nortador.diagnostics.checkers.SystemData
import org.nortador.diagnostics.checkers.SystemProvider
import org.nortador.sharedui.regionselection.Region

internal class OriginSystemProvider(
    private val stageConfig: StageConfig,
    private val localizationService: LocalizationService,
    private val deviceDataDao: DeviceDataDao
): SystemProvider {
    override suspend fun provide(): SystemData {
        return SystemData(
            appEnv = stageConfig.applicationConfig.appEnv.name,
            appVersion = stageConfig.applicationConfig.appVersion,
            deviceId = deviceDataDao.get().deviceId,
            region = localizationService.region?.let(Region::name).dashesIfNoValue(),
            locale = localizationService.localizationContextFlow.value.locale
        )
    }
}
