/*
 * Queries the USB dongle and its paired remote for specs, MAC addresses and battery level, and
 * caches the static values in one shared DeviceStaticState. Each query is a (UsbDevice) -> T?
 * lambda that writes an ASCII command to the OUT endpoint, reads one reply from the IN endpoint
 * and checks its framing with isValidMessage. The lambdas are handed to
 * usbProvider.executeOperation or executeOperations to run. The suspend getters return a cached
 * value when there is one and otherwise call updateDeviceStaticState, which only queries fields
 * that are still null. resetDeviceStaticState installs an empty state, so the next getter queries
 * the device again.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import java.util.concurrent.atomic.AtomicReference

import kotlin.text.HexFormat

import mu.KLogger
import mu.KotlinLogging

import net.codecrete.usb.UsbDevice

import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.USBStaticRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.impl.USBProviderImpl.DeviceStaticState
import org.nortador.desktopapp.dataplatform.DataPlatformEvents
import org.nortador.desktopapp.service.rcu.DeviceSpecs
import org.nortador.desktopapp.service.rcu.FirmwareVersion
import org.nortador.desktopapp.service.rcu.HardwareVersion

internal class USBRemoteInfoProviderImpl(
    private val usbProvider: USBProviderImpl,
    private val dataPlatformEvents: DataPlatformEvents
) : USBRemoteInfoProvider, USBStaticRemoteInfoProvider {

    private val logger: KLogger = KotlinLogging.logger {}

    /**
     * updateDeviceStaticState fills the fields of the held object in place. The reference itself
     * is replaced only by resetDeviceStaticState.
     */
    private val deviceStaticState: AtomicReference<DeviceStaticState> = AtomicReference(DeviceStaticState())


    /**
     * These non-suspending accessors only read the cache and never touch the device. They return
     * null until an update has filled the field.
     */
    override fun dongleSpecs(): DeviceSpecs? = deviceStaticState.get().dongleSpecs
    override fun remoteSpecs(): DeviceSpecs? = deviceStaticState.get().remoteSpecs
    override fun dongleMacAddress(): String? = deviceStaticState.get().dongleMac
    override fun remoteMacAddress(): String? = deviceStaticState.get().remoteMac

    /**
     * On a cache miss this runs a partial update, which skips the MAC queries, and then reads the
     * cache again. It still returns null if the dongle gave no valid reply.
     */
    override suspend fun getDongleSpecs(): DeviceSpecs? {
        val dongleSpecs = deviceStaticState.get().dongleSpecs
        if (dongleSpecs != null) return dongleSpecs

        updateDeviceStaticState(fullUpdate = false)

        return deviceStaticState.get().dongleSpecs
    }

    override suspend fun getRemoteSpecs(): DeviceSpecs? {
        val remoteSpecs = deviceStaticState.get().remoteSpecs
        if (remoteSpecs != null) return remoteSpecs

        updateDeviceStaticState(fullUpdate = false)

        return deviceStaticState.get().remoteSpecs
    }

    /**
     * The MAC getters request a full update because updateDeviceStaticState only queries MACs when
     * fullUpdate is true.
     */
    override suspend fun getDongleMacAddress(): String? {
        val dongleMac = deviceStaticState.get().dongleMac
        if (dongleMac != null) return dongleMac

        updateDeviceStaticState(fullUpdate = true)

        return deviceStaticState.get().dongleMac
    }

    override suspend fun getRemoteMacAddress(): String? {
        val remoteMac = deviceStaticState.get().remoteMac
        if (remoteMac != null) return remoteMac

        updateDeviceStaticState(fullUpdate = true)

        return deviceStaticState.get().remoteMac
    }

    /**
     * Sends "RCUBLcmd" and expects a 6-byte frame with operation 211 and a 1-byte payload. The
     * level is byte 4 read unsigned, so a payload of 0x64 gives 100. The getter returns null when
     * the reply is invalid or when executeOperation yields null.
     */
    override suspend fun getRemoteBatteryLevel(): Int? {
        logger.info { "Getting remote battery level..." }

        val getRemoteBatteryLevelOperation: (UsbDevice) -> Int? = { device ->
            device.transferOut(USBProviderImpl.OUT_ENDPOINT, "RCUBLcmd".toByteArray())

            val data: ByteArray = try {
                // A failed or timed-out read becomes an empty array. isValidMessage then fails on
                // its size check, so the lambda logs and returns null instead of throwing.
                device.transferIn(USBProviderImpl.IN_ENDPOINT, 3000)
            } catch (e: Throwable) {
                byteArrayOf()
            }

            if (data.isValidMessage(6, 211, 1)) {
                data[4].toPositiveInt()
            } else {
                logger.error { "Invalid data or timeout while receiving from remote when trying to get battery level." }
                null
            }
        }

        val batteryLevel: Int? = usbProvider.executeOperation(
            operationName = "getRemoteBatteryLevel",
            operation = getRemoteBatteryLevelOperation
        )
        if (batteryLevel != null) {
            logger.info { "remote battery level $batteryLevel" }
            return batteryLevel
        }

        return null
    }

    /**
     * Sends "VERcmd" and expects an 8-byte frame with operation 241 and 3 payload bytes. Byte 4 is
     * the firmware and bytes 5 and 6 are the hardware, interpolated as-is, so bytes 7, 1, 2 give
     * firmware "7" and hardware "1.2". The specs are reported to dataPlatformEvents only on
     * success.
     */
    private fun getDongleSpecsOperation(): (UsbDevice) -> DeviceSpecs? = { device ->
        logger.info { "Getting dongle specs..." }

        device.transferOut(USBProviderImpl.OUT_ENDPOINT, "VERcmd".toByteArray())

        val data: ByteArray = try {
            device.transferIn(USBProviderImpl.IN_ENDPOINT, 1000)
        } catch (e: Throwable) {
            byteArrayOf()
        }

        if (data.isValidMessage(8, 241, 3)) {
            val firmwareVersion = "${data[4]}"
            val hardwareVersion = "${data[5]}.${data[6]}"
            logger.info { "Dongle specs $hardwareVersion - $firmwareVersion" }
            val specs = DeviceSpecs(
                hardwareVersion = HardwareVersion(hardwareVersion),
                firmwareVersion = FirmwareVersion(firmwareVersion),
                androidVersion = null
            )
            dataPlatformEvents.dongleSpecs(specs)
            specs
        } else {
            logger.error { "Invalid data or timeout while receiving from usb device" }
            null
        }
    }

    private fun getRemoteSpecsOperation(): (UsbDevice) -> DeviceSpecs? {
        val getFirmwareVersionOperation: (UsbDevice) -> String? = { device ->
            logger.info { "Getting remote specs..." }

            device.transferOut(USBProviderImpl.OUT_ENDPOINT, "RCUFWVERcmd".toByteArray())

            val data: ByteArray = try {
                device.transferIn(USBProviderImpl.IN_ENDPOINT, 2500)
            } catch (e: Throwable) {
                byteArrayOf()
            }

            if (data.isValidMessage(9, 209, 4)) {
                "${data[4].toPositiveInt()}.${data[5].toPositiveInt()}.${data[6].toPositiveInt()}.${data[7].toPositiveInt()}"
            } else {
                logger.error { "Invalid data or timeout while receiving from remote when trying to get firmware version." }
                null
            }
        }

        // Accepts two reply forms with operation 210 and a 2-byte payload. One is 7 bytes with the
        // terminator at index 6; the other is 6 bytes with no terminator check. Both read the
        // version from bytes 4 and 5.
        val getHardwareVersionOperation: (UsbDevice) -> String? = { device ->
            device.transferOut(USBProviderImpl.OUT_ENDPOINT, "RCUHWVERcmd".toByteArray())

            val data: ByteArray = try {
                device.transferIn(USBProviderImpl.IN_ENDPOINT, 2500)
            } catch (e: Throwable) {
                byteArrayOf()
            }

            if (data.isValidMessage(7, 210, 2) || data.isValidMessage(6, 210, 2, true)) {
                "${data[4].toPositiveInt()}.${data[5].toPositiveInt()}"
            } else {
                logger.error { "Invalid data or timeout while receiving from remote when trying to get hardware version." }
                null
            }
        }

        // Runs the firmware exchange, then the hardware exchange, on the same device. The hardware
        // request is sent even if the firmware query failed, and specs are built and reported only
        // when both succeed.
        val operation: (UsbDevice) -> DeviceSpecs? = { device ->
            val firmwareVersion = getFirmwareVersionOperation(device)
            val hardwareVersion = getHardwareVersionOperation(device)

            if (firmwareVersion != null && hardwareVersion != null) {
                logger.info { "Remote specs $hardwareVersion - $firmwareVersion" }
                val specs = DeviceSpecs(
                    hardwareVersion = HardwareVersion(hardwareVersion),
                    firmwareVersion = FirmwareVersion(firmwareVersion),
                    androidVersion = null
                )
                dataPlatformEvents.remoteSpecs(specs)
                specs
            } else {
                null
            }
        }

        return operation
    }

    /**
     * Expects an 11-byte frame whose 6 payload bytes, at indexes 4 to 9, are each formatted as two
     * uppercase hex digits and joined with colons, so 0x0A becomes "0A".
     */
    private fun getElementMacAddress(
        command: String,
        operation: Int,
        element: String,
        timeout: Int
    ): (UsbDevice) -> String? = { device ->
        logger.info { "Getting $element MAC address..." }

        device.transferOut(USBProviderImpl.OUT_ENDPOINT, command.toByteArray())

        val data: ByteArray = try {
            device.transferIn(USBProviderImpl.IN_ENDPOINT, timeout)
        } catch (e: Throwable) {
            byteArrayOf()
        }

        if (data.isValidMessage(11, operation, 6)) {
            "${data[4].toHexString(HexFormat.UpperCase)}:${data[5].toHexString(HexFormat.UpperCase)}:${
                data[6].toHexString(
                    HexFormat.UpperCase
                )
            }:${data[7].toHexString(HexFormat.UpperCase)}:${data[8].toHexString(HexFormat.UpperCase)}:${
                data[9].toHexString(
                    HexFormat.UpperCase
                )
            }"
        } else {
            logger.error { "Invalid data or timeout while receiving from $element when trying to get MAC address." }
            null
        }
    }

    /**
     * The expected frame is 90, 90, operation, payloadLength, the payload, then 153 at index
     * messageLength - 1. The size check runs first, so short or empty replies fail before any
     * indexing, while extra trailing bytes are ignored. Bytes are compared unsigned because
     * operation codes such as 241 are out of signed Byte range.
     */
    private fun ByteArray.isValidMessage(
        messageLength: Int,
        operation: Int,
        payloadLength: Int,
        skipTerminationByte: Boolean = false
    ): Boolean =
        this.size >= messageLength &&
                this[0].toPositiveInt() == 90 && this[1].toPositiveInt() == 90 &&
                this[2].toPositiveInt() == operation && this[3].toPositiveInt() == payloadLength &&
                (skipTerminationByte || this[messageLength - 1].toPositiveInt() == 153)

    /**
     * The dongle and remote MAC queries differ only in command, expected operation byte, log label
     * and read timeout.
     */
    private fun getDongleMacAddressInternal(): (UsbDevice) -> String? =
        getElementMacAddress(
            command = "MACcmd",
            operation = 242,
            element = "dongle",
            timeout = 300
        )

    private fun getRemoteMacAddressInternal(): (UsbDevice) -> String? =
        getElementMacAddress(
            command = "RCUMACcmd",
            operation = 214,
            element = "remote",
            timeout = 2000
        )

    /**
     * Returns early when the state is already complete; for a full update this also requires
     * remoteMac. Fields that are already known get a lambda that returns null without any USB
     * traffic.
     */
    internal suspend fun updateDeviceStaticState(fullUpdate: Boolean): Boolean {
        val currentDeviceStaticState = deviceStaticState.get()
        if (currentDeviceStaticState.isDeviceStaticStateComplete(fullUpdate) &&
            (!fullUpdate || currentDeviceStaticState.remoteMac != null)
        ) return true

        val getDongleSpecs: (UsbDevice) -> DeviceSpecs? =
            if (currentDeviceStaticState.dongleSpecs == null) getDongleSpecsOperation() else { _ -> null }

        val getRemoteSpecs: (UsbDevice) -> DeviceSpecs? =
            if (currentDeviceStaticState.remoteSpecs == null) getRemoteSpecsOperation() else { _ -> null }

        val getDongleMac: ((UsbDevice) -> String?)? =
            if (currentDeviceStaticState.dongleMac == null && fullUpdate) getDongleMacAddressInternal() else { _ -> null }

        val getRemoteMac: ((UsbDevice) -> String?)? =
            if (currentDeviceStaticState.remoteMac == null && fullUpdate) getRemoteMacAddressInternal() else { _ -> null }

        // The last three of the seven operation slots are unused and passed as null with Unit
        // types. The four results are destructured in slot order.
        val (newDongleSpecs, newRemoteSpecs, newDongleMac, newRemoteMac) =
            usbProvider.executeOperations<DeviceSpecs?, DeviceSpecs?, String?, String?, Unit, Unit, Unit>(
                "updateDeviceStaticState",
                getDongleSpecs, getRemoteSpecs, getDongleMac, getRemoteMac, null, null, null
            )

        // Results are merged with ?: so a failed query never erases a known value. MACs are
        // written only on a full update, matching the queries that were actually issued.
        currentDeviceStaticState.apply {
            dongleSpecs = newDongleSpecs ?: dongleSpecs
            remoteSpecs = newRemoteSpecs ?: remoteSpecs

            if (fullUpdate) {
                dongleMac = newDongleMac ?: dongleMac
                remoteMac = newRemoteMac ?: remoteMac
            }
        }

        return currentDeviceStaticState.isDeviceStaticStateComplete(fullUpdate)
    }

    /**
     * A partial update needs both specs. A full update also needs the dongle MAC.
     */
    private fun DeviceStaticState.isDeviceStaticStateComplete(fullUpdate: Boolean): Boolean =
        if (fullUpdate) dongleSpecs != null && dongleMac != null && remoteSpecs != null
        else dongleSpecs != null && remoteSpecs != null

    internal fun resetDeviceStaticState() {
        deviceStaticState.set(DeviceStaticState())
    }
}

/**
 * Masks a byte to the range 0 to 255, so 0xF1, which is -15 as a Byte, becomes 241.
 */
fun Byte.toPositiveInt(): Int {
    val positiveInt = toInt() and 0xFF
    return positiveInt
}
