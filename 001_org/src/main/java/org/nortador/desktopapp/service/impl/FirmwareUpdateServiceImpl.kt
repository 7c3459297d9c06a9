/*
 * Checks remote firmware lists for the attached RCU and dongle, picks the newest entry each device
 * should move to, stores that entry's metadata, downloads its file into the update manager's
 * firmware folder and publishes whether any update was found. checkForUpdates runs the RCU check
 * and then the dongle check; each goes through checkForUpdate, which fetches and decodes the JSON
 * list in getAvailableFirmwares and waits for downloadFirmware, run in the injected scope, before
 * returning. Any throwable from either check is logged and swallowed. In that case the dongle
 * check may be skipped and nothing is emitted for that run.
 */
package org.nortador.desktopapp.service.impl

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.util.cio.writeChannel
import io.ktor.utils.io.copyAndClose
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import mu.KotlinLogging
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.service.FirmwareUpdateService
import org.nortador.desktopapp.service.rcu.DeviceSpecs
import org.nortador.desktopapp.service.rcu.DeviceType
import org.nortador.desktopapp.service.rcu.FileName
import org.nortador.desktopapp.service.rcu.Firmware
import org.nortador.desktopapp.service.rcu.FirmwareUpdateManager
import org.nortador.desktopapp.service.rcu.FirmwareUrl
import org.nortador.desktopapp.service.rcu.FirmwareVersion
import org.nortador.desktopapp.service.rcu.HardwareVersion
import org.nortador.desktopapp.storage.FirmwareVersionMetaData
import org.nortador.desktopapp.storage.FirmwareVersionMetaDataDao

/**
 * Default implementation of [FirmwareUpdateService].
 * Firmware downloads are started in the given [scope].
 */
internal class FirmwareUpdateServiceImpl(
    private val scope: CoroutineScope,
    private val config: StageConfig,
    private val httpClient: HttpClient,
    private val firmwareVersionMetaDataDao: FirmwareVersionMetaDataDao,
    private val firmwareUpdateManager: FirmwareUpdateManager,
) : FirmwareUpdateService {

    private val logger = KotlinLogging.logger { }
    // Each check's result is emitted, so a later check that finds the update again reminds the
    // user after "Remind me later"
    private val _notifyUserOfUpdate = MutableSharedFlow<Boolean>(replay = 1)

    /**
     * Read-only view of the replaying flow, so a collector that subscribes after a check still
     * receives the last result.
     */
    override val notifyUserOfUpdate: Flow<Boolean>
        get() = _notifyUserOfUpdate.asSharedFlow()

    /**
     * Reads from the DAO on every access rather than caching a copy.
     */
    override val firmwareMetaData: FirmwareVersionMetaData
        get() = firmwareVersionMetaDataDao.get()

    /**
     * Checks whether newer firmware is available for the attached RCU and dongle.
     * If so, its metadata is stored, the firmware is downloaded and the user is notified.
     */
    override suspend fun checkForUpdates() {
        logger.debug { "Start checking for firmware update" }
        try {
            // The RCU check must finish, including its download, before the dongle check starts.
            val requireRcuUpdate = checkForUpdate<FirmwareUpdateService.RCUFirmwareList>(
                deviceType = DeviceType.Rcu,
                downloadUrl = config.environmentConfig.rcuFirmwareVersionUrl,
            ) {
                firmwareVersionMetaDataDao.updateRemoteMetadata(it)
            }
            val requireDongleUpdate = checkForUpdate<FirmwareUpdateService.DongleFirmwareList>(
                deviceType = DeviceType.Dongle,
                downloadUrl = config.environmentConfig.dongleFirmwareVersionUrl,
            ) {
                firmwareVersionMetaDataDao.updateDongleMetadata(it)
            }
            val updateAvailable = requireRcuUpdate || requireDongleUpdate
            _notifyUserOfUpdate.emit(updateAvailable)
            logger.debug { "End checking for firmware update with result: ${if (updateAvailable) "" else "NO "}update available" }
        } catch (e: Throwable) {
            // Just log the error here without propagating
            logger.error("Error checking latest app version available", e)
        }
    }

    private suspend inline fun <reified T : FirmwareUpdateService.ApiRCUFirmwareList> checkForUpdate(
        deviceType: DeviceType,
        downloadUrl: String,
        storeFunction: (Firmware) -> FirmwareVersionMetaData,
    ): Boolean {
        // With no attached device of this type the remote list is never fetched. Otherwise the
        // attached specs are the baseline every candidate must beat.
        val specs = firmwareUpdateManager.getAttachedDeviceVersion(deviceType) ?: return false
        var newestVersion = specs
        var newestVersionFirmware: Firmware? = null

        val firmwares = getAvailableFirmwares<T>(downloadUrl)

        // Each firmware is compared against the best pick so far, not against the attached device.
        // An entry only replaces the pick when requireUpdate on that pick accepts it, so the
        // result does not depend on where the newest entry sits in the list.
        firmwares.forEach { firmware ->
            if (newestVersion.requireUpdate(firmware.hardwareVersion, firmware.firmwareVersion)) {
                newestVersion = DeviceSpecs(
                    firmware.hardwareVersion,
                    firmware.firmwareVersion,
                )
                newestVersionFirmware = firmware
            }
        }

        // If no entry was accepted, nothing is stored or downloaded and the device counts as up to
        // date.
        val firmware = newestVersionFirmware ?: return false
        // Metadata is stored before the download starts. A failed download leaves it stored while
        // the exception reaches the caller's catch.
        storeFunction(firmware)
        // await suspends until the file is written and rethrows any failure from the download,
        // including the folder check below.
        downloadFirmware(firmware.downloadUrl.value, firmware.fileName.value).await()

        return true
    }

    private fun downloadFirmware(firmwareUrl: String, firmwareFileName: String) = scope.async {
        logger.debug { "Downloading firmware from URL: $firmwareUrl" }

        // Resolving with an empty child gives the canonical form of the folder itself, which is
        // the reference for the containment check.
        val firmwareFolder = File(firmwareUpdateManager.firmwareFolder, "").canonicalFile
        val firmwareFile = File(firmwareUpdateManager.firmwareFolder, firmwareFileName)
        val canonicalFirmwareFile = firmwareFile.canonicalFile
        // Rejects server-supplied names that resolve to the folder itself or leave it. For
        // example, "../x.bin" or an absolute path fails with IllegalArgumentException.
        require(
            canonicalFirmwareFile != firmwareFolder &&
                canonicalFirmwareFile.toPath().startsWith(firmwareFolder.toPath())
        ) { "Firmware file name $firmwareFileName is outside the firmware folder" }
        // The old copy is removed so that createNewFile can succeed.
        if (firmwareFile.exists()) {
            val deleted = firmwareFile.delete()
            logger.debug { "Previously downloaded file was deleted: $deleted" }
        }
        // createNewFile returns false if the file still exists. In that case no request is made
        // and the async block completes normally.
        val succeed = firmwareFile.createNewFile()
        if (succeed) {
            val response = httpClient.get(firmwareUrl)
            val responseChannel = response.bodyAsChannel()
            // Streams the response body to disk instead of holding it in memory, and closes the
            // file channel when done.
            responseChannel.copyAndClose(firmwareFile.writeChannel())
            logger.debug { "Firmware file $firmwareFile was created" }
        }
    }

    private suspend inline fun <reified T : FirmwareUpdateService.ApiRCUFirmwareList> getAvailableFirmwares(
        url: String
    ): List<Firmware> {
        logger.debug { "Checking rcu firmware version at: $url" }
        val response = httpClient.get(url) {
            contentType(ContentType.Application.Json)
        }

        val responseBody = response.body<String>()
        // The default Json instance fails on keys not declared in T.
        val json = Json
        val rcuFirmwareList = json.decodeFromString(
            json.serializersModule.serializer<T>(),
            responseBody
        )

        logger.debug { "Checking rcu firmware version result: $rcuFirmwareList" }

        // The new map format takes priority, and the old one is used only when the new field is
        // absent.
        return if (rcuFirmwareList.hardwareFirmwareMapNew != null) {
            rcuFirmwareList.hardwareFirmwareMapNew!!.toList()
        } else {
            rcuFirmwareList.hardwareFirmwareMap.toList()
        }
    }

    /**
     * Inside, Map.toList yields (key, value) pairs. Each key becomes the hardware version and its
     * value supplies the firmware version, file name and URL. Entries from all maps are flattened
     * into one list, keeping their order.
     */
    private fun List<Map<String, FirmwareUpdateService.ApiRCUHardware>>.toList(): List<Firmware> {
        return flatMap { firmware: Map<String, FirmwareUpdateService.ApiRCUHardware> ->
            firmware.toList().map {
                Firmware(
                    hardwareVersion = HardwareVersion(it.first),
                    firmwareVersion = FirmwareVersion(it.second.firmwareVersion),
                    fileName = FileName(it.second.fileName),
                    downloadUrl = FirmwareUrl(it.second.url),
                )
            }
        }
    }
}
