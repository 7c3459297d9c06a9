/*
 * Checks whether the attached dongle and remote need new firmware and hands the firmware files to
 * the USB layer for flashing. updateDevicesFirmware reads the stored version metadata and runs
 * prepareDeviceUpdate for the dongle and then the remote. Each preparation queries the attached
 * device through getAttachedDeviceVersion, then looks up the firmware file in the firmware folder
 * under the app data folder. A prepared update pairs a start command carrying a CRC16 of the file
 * with the file and an end command, and all prepared updates go to the USB provider in one call
 * whose awaited result is returned.
 */
package org.nortador.desktopapp.service.rcu

import java.io.File

import mu.KotlinLogging

import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.USBRemoteUpdateInformation
import org.nortador.desktopapp.storage.FirmwareVersionMetaDataDao

class OriginFirmwareUpdateManager(
    private val usbProvider: USBProvider,
    private val usbRemoteInfoProvider: USBRemoteInfoProvider,
    private val appDataFolder: String,
    private val firmwareVersionMetaDataDao: FirmwareVersionMetaDataDao
) : FirmwareUpdateManager {

    private val logger = KotlinLogging.logger { }

    companion object {
        const val FIRMWARE_FOLDER_NAME = "firmwares"
    }

    /**
     * The getter runs on every access, so a deleted folder is recreated on the next call; mkdir
     * creates only the last level, so appDataFolder must already exist or this throws.
     */
    override val firmwareFolder: File get() {
        val firmwareFolder = File(appDataFolder, FIRMWARE_FOLDER_NAME)

        if (!firmwareFolder.exists()) {
            val folderCreated = firmwareFolder.mkdir()

            if (!folderCreated)
                throw RuntimeException("Firmware download folder could not be created")
        }

        return firmwareFolder
    }

    /**
     * Both device types need an attached, installed dongle, so a remote query also returns null
     * when the dongle is absent or not installed.
     */
    override suspend fun getAttachedDeviceVersion(deviceType: DeviceType): DeviceSpecs? {
        //If no attached dongle or dongle isn't installed return without checking update
        val attachedDongle = usbProvider.getAttachedDongle() ?: return null

        if (!usbProvider.isDongleInstalled(
                vendorId = attachedDongle.vendorId,
                productId = attachedDongle.productId
            )
        )
            return null

        return when (deviceType) {
            DeviceType.Dongle -> usbRemoteInfoProvider.getDongleSpecs()
            DeviceType.Rcu -> usbRemoteInfoProvider.getRemoteSpecs()
        }
    }

    /**
     * A null from getAttachedDeviceVersion counts as no update required, so a missing dongle gives
     * NotRequired rather than Failed.
     */
    override suspend fun isDeviceUpdateRequired(
        deviceType: DeviceType,
        hardwareVersion: String,
        firmwareVersion: String
    ): Boolean =
        getAttachedDeviceVersion(deviceType = deviceType)?.requireUpdate(
            hardwareVersion = hardwareVersion,
            firmwareVersion = firmwareVersion
        ) ?: false

    /**
     * Gives one of three outcomes: NotRequired when the check says no update is needed, Failed
     * when no file name is stored or the file does not exist, and otherwise Succeeded with the
     * command pair and the file.
     */
    private suspend fun prepareDeviceUpdate(
        deviceType: DeviceType,
        hardwareVersion: String,
        firmwareVersion: String
    ): PrepareDeviceUpdateResult {
        if (!isDeviceUpdateRequired(
                deviceType = deviceType,
                hardwareVersion = hardwareVersion,
                firmwareVersion = firmwareVersion
            )
        ) {
            logger.debug { "Update not required for device $deviceType with $hardwareVersion $firmwareVersion" }
            return PrepareDeviceUpdateResult.NotRequired
        }

        val firmwareFile = getDeviceFirmwareFile(deviceType = deviceType)

        return if (firmwareFile != null && firmwareFile.exists()) {
            val firmwareContent = firmwareFile.readBytes()
            // The whole file is read into memory for the checksum, and its printable text is
            // joined straight onto the start command, so a dongle update sends "OTAcmd" followed
            // directly by the checksum text.
            val crc16Hex = Crc16.printable(firmwareContent)

            logger.info { "Updating device $deviceType with $hardwareVersion $firmwareVersion" }

            val startUpdateCommand = startCommand(deviceType) + crc16Hex

            PrepareDeviceUpdateResult.Succeeded(
                USBRemoteUpdateInformation(
                    deviceType,
                    startUpdateCommand,
                    firmwareFile,
                    endCommand(deviceType)
                )
            )
        } else {
            logger.error { "Firmware file does not exist for $deviceType" }
            PrepareDeviceUpdateResult.Failed
        }
    }

    /**
     * Suspends until the deferred returned by the USB provider completes and passes its Boolean
     * through unchanged.
     */
    private suspend fun updateDevicesFirmware(updateInformation: List<USBRemoteUpdateInformation>): Boolean {
        val deferred = usbProvider.writeDeviceFirmware(updateInformation)
        return deferred.await()
    }

    override suspend fun updateDevicesFirmware(): Boolean {
        //Read the stored firmware versions to see which devices have an update configured
        val firmwareVersionMetaData = firmwareVersionMetaDataDao.get()

        val dongleHardwareVersion = firmwareVersionMetaData.dongleHardwareVersion
        val dongleFirmwareVersion = firmwareVersionMetaData.dongleFirmwareVersion

        // Stays null when either stored dongle version is missing. A Failed preparation returns
        // false at once, before the remote is checked, so nothing is written to any device.
        val dongleUpdateInformation =
            if (dongleHardwareVersion != null && dongleFirmwareVersion != null) {
                when (val res = prepareDeviceUpdate(
                    DeviceType.Dongle,
                    dongleHardwareVersion.version,
                    dongleFirmwareVersion.version
                )) {
                    PrepareDeviceUpdateResult.Failed -> return false
                    PrepareDeviceUpdateResult.NotRequired -> null
                    is PrepareDeviceUpdateResult.Succeeded -> {
                        res.updateInformation
                    }
                }
            } else {
                null
            }

        val rcuHardwareVersion = firmwareVersionMetaData.remoteHardwareVersion
        val rcuFirmwareVersion = firmwareVersionMetaData.remoteFirmwareVersion

        // Mirrors the dongle step; a Failed result here also drops an already prepared dongle
        // update, so neither device is written.
        val rcuUpdateInformation =
            if (rcuHardwareVersion != null && rcuFirmwareVersion != null) {
                when (val res = prepareDeviceUpdate(
                    DeviceType.Rcu,
                    rcuHardwareVersion.version,
                    rcuFirmwareVersion.version
                )) {
                    PrepareDeviceUpdateResult.Failed -> return false
                    PrepareDeviceUpdateResult.NotRequired -> null
                    is PrepareDeviceUpdateResult.Succeeded -> {
                        res.updateInformation
                    }
                }
            } else {
                null
            }

        // filterNotNull removes devices that need no update, keeps the dongle entry ahead of the
        // remote's, and still passes an empty list on when neither needs one.
        return updateDevicesFirmware(
            listOf(
                dongleUpdateInformation,
                rcuUpdateInformation
            ).filterNotNull()
        )
    }

    /**
     * Command that opens a firmware transfer, named like the device's other commands ("VERcmd",
     * "RCUFWVERcmd"); the remote's carry "RCU", as its flash reports ("OTARCU") do.
     */
    private fun startCommand(deviceType: DeviceType): String = when (deviceType) {
        DeviceType.Dongle -> "OTAcmd"
        DeviceType.Rcu -> "OTARCUcmd"
    }

    /**
     * Command sent after the last chunk of the firmware file.
     */
    private fun endCommand(deviceType: DeviceType): String = when (deviceType) {
        DeviceType.Dongle -> "OTAENDcmd"
        DeviceType.Rcu -> "OTARCUENDcmd"
    }

    /**
     * Reads the metadata again instead of reusing the copy in updateDevicesFirmware, and returns
     * null when no file name is stored for the device. Whether the file exists is checked by the
     * caller. Touching firmwareFolder here may create the folder or throw.
     */
    private fun getDeviceFirmwareFile(deviceType: DeviceType): File? {
        val firmwareVersionMetaData = firmwareVersionMetaDataDao.get()

        val fileName = when (deviceType) {
            DeviceType.Dongle -> firmwareVersionMetaData.dongleFileName
            DeviceType.Rcu -> firmwareVersionMetaData.remoteFileName
        }

        fileName?.let {
            return File(firmwareFolder, it.value)
        }

        return null
    }
}
