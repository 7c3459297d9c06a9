// Stand-in for the remote's USB dongle: a java-does-usb UsbDevice that answers the commands the app
// writes to the app interface's OUT endpoint (version, MAC address, battery level, buzz, no-op) with
// the replies it reads from the IN endpoint, and takes firmware transfers: a start command (one
// carrying "RCU" is the remote's firmware, any other the dongle's), chunks of 64 bytes, the last one
// shorter, then the end command. A remote transfer answers with the flash progress the app parses;
// after a transfer of its own the dongle reboots (drops off the bus for a while and comes back).
package org.nortador.stubs.devices

import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import mu.KotlinLogging
import net.codecrete.usb.UsbAlternateInterface
import net.codecrete.usb.UsbControlTransfer
import net.codecrete.usb.UsbDevice
import net.codecrete.usb.UsbDirection
import net.codecrete.usb.UsbEndpoint
import net.codecrete.usb.UsbException
import net.codecrete.usb.UsbInterface
import net.codecrete.usb.UsbTimeoutException
import net.codecrete.usb.Version

class StandInDongle(
    private val vendorId: Int,
    private val productId: Int,
    hidInterfaceNumber: Int,
    private val serialNumber: String,
    private val events: ScheduledExecutorService,
    private val reboot: () -> Unit,
) : UsbDevice {

    /** A firmware transfer as the dongle received it. */
    data class FirmwareTransfer(
        val device: String,
        val startCommand: String,
        var bytes: Int = 0,
        var endCommand: String? = null,
    )

    private val logger = KotlinLogging.logger {}
    private val interfaces: List<StandInInterface> =
        listOf(StandInInterface(hidInterfaceNumber), StandInInterface(APP_INTERFACE))
    private val replies = LinkedBlockingQueue<ByteArray>()
    private var firmwareTransfer: FirmwareTransfer? = null

    /** A payload shorter than a chunk: the file's last chunk or, when nothing follows, the end command. */
    private var shortPayload: ByteArray? = null

    @Volatile
    private var connected = true

    /** Counts the dongle's enumerations on the bus; a reboot starts a new one. */
    @Volatile
    var enumeration = 1
        private set

    @Volatile
    private var opened = false

    @Volatile
    var batteryLevel = 80

    @Volatile
    var buzzCount = 0
        private set

    val firmwareTransfers = CopyOnWriteArrayList<FirmwareTransfer>()

    override fun getVendorId(): Int = vendorId
    override fun getProductId(): Int = productId
    override fun getSerialNumber(): String = serialNumber
    override fun getProduct(): String = "Stand-in remote dongle"
    override fun getManufacturer(): String = "Nortador stand-ins"
    /**
     * These are fixed values, not read from a device descriptor as the library does.
     */
    override fun getClassCode(): Int = 0
    override fun getSubclassCode(): Int = 0
    override fun getProtocolCode(): Int = 0
    override fun getUsbVersion(): Version = Version(0x0200)
    override fun getDeviceVersion(): Version = Version(0x0100)
    override fun isConnected(): Boolean = connected
    override fun isOpened(): Boolean = opened
    override fun getInterfaces(): List<UsbInterface> = interfaces

    override fun getInterface(interfaceNumber: Int): UsbInterface =
        interfaces.firstOrNull { it.number == interfaceNumber } ?: throw UsbException("No interface $interfaceNumber")

    /**
     * This does nothing here; java-does-usb detaches the operating system's standard drivers from
     * the device.
     */
    override fun detachStandardDrivers() {}
    override fun attachStandardDrivers() {}

    @Synchronized
    override fun open() {
        if (!connected) throw UsbException("The device is not connected")
        if (opened) throw UsbException("The device is already open")
        opened = true
    }

    @Synchronized
    override fun close() {
        firmwareTransfer?.also { logger.warn { "Stand-in dongle: closed in the middle of a firmware transfer: $it" } }
        firmwareTransfer = null
        shortPayload = null
        replies.clear()
        interfaces.forEach { it.claimed = false }
        opened = false
    }

    override fun claimInterface(interfaceNumber: Int) {
        if (!opened) throw UsbException("The device is not open")
        (getInterface(interfaceNumber) as StandInInterface).claimed = true
    }

    override fun releaseInterface(interfaceNumber: Int) {
        (getInterface(interfaceNumber) as StandInInterface).claimed = false
    }

    override fun transferOut(endpointNumber: Int, data: ByteArray) = transferOut(endpointNumber, data, 0, data.size, 0)

    override fun transferOut(endpointNumber: Int, data: ByteArray, timeout: Int) =
        transferOut(endpointNumber, data, 0, data.size, timeout)

    /**
     * The timeout is ignored, and only the app interface's OUT endpoint takes data. The library
     * sends to any endpoint of a claimed interface and aborts once the timeout passes.
     */
    @Synchronized
    override fun transferOut(endpointNumber: Int, data: ByteArray, offset: Int, length: Int, timeout: Int) {
        checkAppEndpoint(endpointNumber, OUT_ENDPOINT)
        val payload = data.copyOfRange(offset, offset + length)
        val command = payload.asCommand()
        val transfer = firmwareTransfer
        val lastShortPayload = shortPayload
        when {
            transfer == null && command != null && command in COMMANDS -> answer(command)
            transfer == null -> {
                // Any other command starts a firmware transfer; the remote's carry "RCU".
                val startCommand = command ?: payload.toHex()
                firmwareTransfer = FirmwareTransfer(
                    device = if (startCommand.contains("RCU")) "remote" else "dongle",
                    startCommand = startCommand
                ).also { firmwareTransfers += it }
                logger.info { "Stand-in dongle: firmware transfer started: $startCommand" }
            }
            lastShortPayload != null -> {
                transfer.bytes += lastShortPayload.size
                endFirmwareTransfer(transfer, payload)
            }
            payload.size < CHUNK_SIZE -> {
                shortPayload = payload
                // The app reads the remote's flash progress a second after the end command; the
                // dongle takes a short payload that nothing follows as its end command.
                if (transfer.device == "dongle") {
                    events.schedule({ endIfNothingFollowed(transfer, payload) }, END_WAIT_MILLIS, TimeUnit.MILLISECONDS)
                }
            }
            else -> transfer.bytes += payload.size
        }
    }

    @Synchronized
    private fun endIfNothingFollowed(transfer: FirmwareTransfer, payload: ByteArray) {
        if (firmwareTransfer === transfer && shortPayload === payload) endFirmwareTransfer(transfer, payload)
    }

    override fun transferIn(endpointNumber: Int): ByteArray = transferIn(endpointNumber, 0)

    /** Waits up to [timeout] ms (0: without limit) for a reply, as the library does. */
    override fun transferIn(endpointNumber: Int, timeout: Int): ByteArray {
        synchronized(this) {
            checkAppEndpoint(endpointNumber, IN_ENDPOINT)
            // Asking for the flash progress ends the remote's transfer.
            val transfer = firmwareTransfer
            val endCommand = shortPayload
            if (transfer != null && endCommand != null) endFirmwareTransfer(transfer, endCommand)
        }
        return if (timeout == 0) {
            replies.take()
        } else {
            replies.poll(timeout.toLong(), TimeUnit.MILLISECONDS)
                ?: throw UsbTimeoutException("Transfer IN aborted due to timeout")
        }
    }

    private fun checkAppEndpoint(endpointNumber: Int, appEndpoint: Int) {
        if (!connected) throw UsbException("The device is not connected")
        if (!opened) throw UsbException("The device is not open")
        if (endpointNumber != appEndpoint) throw UsbException("No endpoint $endpointNumber")
        if (!getInterface(APP_INTERFACE).isClaimed) throw UsbException("Interface $APP_INTERFACE is not claimed")
    }

    private fun answer(command: String) {
        when (command) {
            "VERcmd" -> reply(241, DONGLE_FIRMWARE, *DONGLE_HARDWARE)
            "RCUFWVERcmd" -> reply(209, *REMOTE_FIRMWARE)
            "RCUHWVERcmd" -> reply(210, *REMOTE_HARDWARE)
            "MACcmd" -> reply(242, *DONGLE_MAC)
            "RCUMACcmd" -> reply(214, *REMOTE_MAC)
            "RCUBLcmd" -> reply(211, batteryLevel)
            "BuzzONcmd" -> {
                buzzCount++
                logger.info { "Stand-in dongle: the remote buzzes ($buzzCount)" }
            }
            "noop" -> {}
        }
    }

    /** Replies are framed 90, 90, operation, payload length, payload, 153. */
    private fun reply(operation: Int, vararg payload: Int) {
        replies += (listOf(90, 90, operation, payload.size) + payload.toList() + 153)
            .map { it.toByte() }.toByteArray()
    }

    private fun endFirmwareTransfer(transfer: FirmwareTransfer, endCommand: ByteArray) {
        transfer.endCommand = endCommand.asCommand() ?: endCommand.toHex()
        firmwareTransfer = null
        shortPayload = null
        logger.info { "Stand-in dongle: firmware transfer ended: $transfer" }
        if (transfer.device == "remote") {
            // Dongle got the file, relay to the remote started, remote flashed.
            replies += "OTARCU".toByteArray() + 0x11.toByte()
            replies += "OTARCU".toByteArray() + 0x44.toByte()
            replies += "OTARCURES".toByteArray() + 0x66.toByte()
        } else {
            connected = false
            opened = false
            interfaces.forEach { it.claimed = false }
            reboot()
        }
    }

    @Synchronized
    internal fun unplug() {
        firmwareTransfer = null
        shortPayload = null
        connected = false
        opened = false
        interfaces.forEach { it.claimed = false }
    }

    internal fun plugIn() {
        enumeration++
        connected = true
    }

    private fun ByteArray.asCommand(): String? =
        takeIf { bytes -> bytes.isNotEmpty() && bytes.all { it in 0x20..0x7e } }?.toString(Charsets.US_ASCII)

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    /**
     * These throw UnsupportedOperationException, while the library carries out each request, for
     * instance returning the descriptors read from the device.
     */
    override fun getEndpoint(direction: UsbDirection, endpointNumber: Int): UsbEndpoint = unsupported()
    override fun selectAlternateSetting(interfaceNumber: Int, alternateNumber: Int) = unsupported()
    override fun controlTransferIn(setup: UsbControlTransfer, length: Int): ByteArray = unsupported()
    override fun controlTransferOut(setup: UsbControlTransfer, data: ByteArray?) = unsupported()
    override fun openOutputStream(endpointNumber: Int, bufferSize: Int): OutputStream = unsupported()
    override fun openInputStream(endpointNumber: Int, bufferSize: Int): InputStream = unsupported()
    override fun abortTransfers(direction: UsbDirection, endpointNumber: Int) = unsupported()
    override fun clearHalt(direction: UsbDirection, endpointNumber: Int) = unsupported()
    override fun getDeviceDescriptor(): ByteArray = unsupported()
    override fun getConfigurationDescriptor(): ByteArray = unsupported()

    override fun toString(): String = "StandInDongle(%04x:%04x, serial $serialNumber)".format(vendorId, productId)

    class StandInInterface(private val number: Int) : UsbInterface {
        @Volatile
        var claimed = false

        override fun getNumber(): Int = number
        override fun isClaimed(): Boolean = claimed
        override fun getCurrentAlternate(): UsbAlternateInterface = unsupported()
        override fun getAlternate(alternateNumber: Int): UsbAlternateInterface = unsupported()
        override fun getAlternates(): List<UsbAlternateInterface> = unsupported()
    }

    companion object {
        const val APP_INTERFACE = 0x04
        const val IN_ENDPOINT = 0x04
        const val OUT_ENDPOINT = 0x05
        const val CHUNK_SIZE = 64
        const val END_WAIT_MILLIS = 500L

        private val COMMANDS = setOf("VERcmd", "RCUFWVERcmd", "RCUHWVERcmd", "MACcmd", "RCUMACcmd", "RCUBLcmd", "BuzzONcmd", "noop")

        const val DONGLE_FIRMWARE = 7
        val DONGLE_HARDWARE = intArrayOf(1, 2)
        val REMOTE_FIRMWARE = intArrayOf(1, 0, 0, 5)
        val REMOTE_HARDWARE = intArrayOf(1, 1)
        val DONGLE_MAC = intArrayOf(0x5A, 0x00, 0x00, 0x00, 0x00, 0x01)
        val REMOTE_MAC = intArrayOf(0x5A, 0x00, 0x00, 0x00, 0x00, 0x02)
    }
}

private fun unsupported(): Nothing = throw UnsupportedOperationException("Not part of the stand-in dongle")
