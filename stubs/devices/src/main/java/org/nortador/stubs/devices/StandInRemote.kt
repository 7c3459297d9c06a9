// Stand-in for the remote as the app reads it: the hid4java HidDevice of the dongle's vendor HID
// interface, whose five-byte input reports are the remote's buttons (one report when a button goes
// down, the release report when it comes up). press/release queue those reports; the app's read
// loop takes them.
package org.nortador.stubs.devices

import com.sun.jna.WString
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import mu.KotlinLogging
import org.hid4java.HidDevice
import org.hid4java.HidServicesSpecification
import org.hid4java.jna.HidDeviceInfoStructure

class StandInRemote(
    vendorId: Int,
    productId: Int,
    interfaceNumber: Int,
    serialNumber: String,
    private val isDongleConnected: () -> Boolean,
) : HidDevice(
    HidDeviceInfoStructure().apply {
        path = "stand-in-remote"
        vendor_id = vendorId.toShort()
        product_id = productId.toShort()
        serial_number = WString(serialNumber)
        product_string = WString("Stand-in remote")
        manufacturer_string = WString("Nortador stand-ins")
        interface_number = interfaceNumber
    },
    null,
    HidServicesSpecification()
) {
    private val logger = KotlinLogging.logger {}
    private val reports = LinkedBlockingQueue<ByteArray>()

    @Volatile
    private var opened = false

    override fun open(): Boolean {
        if (!isDongleConnected()) return false
        reports.clear()
        opened = true
        return true
    }

    override fun isOpen(): Boolean = opened

    override fun isClosed(): Boolean = !opened

    override fun close() {
        opened = false
    }

    /** Returns the next report's length, or 0 when none came within [timeoutMillis]. */
    override fun read(data: ByteArray, timeoutMillis: Int): Int {
        // Throws IllegalStateException while the dongle is off the bus; the library's read instead
        // returns hidapi's -1 when the device is gone.
        check(isDongleConnected()) { "The dongle is disconnected" }
        if (!opened) return -1
        val report = reports.poll(timeoutMillis.toLong(), TimeUnit.MILLISECONDS) ?: return 0
        val length = minOf(report.size, data.size)
        report.copyInto(data, endIndex = length)
        return length
    }

    /**
     * Sends the report of [button] (a name of [BUTTONS]). False when the app has not opened the
     * remote, so nothing reads it.
     */
    fun press(button: String): Boolean {
        val report = requireNotNull(BUTTONS[button]) { "Unknown button $button; known: ${BUTTONS.keys}" }
        return send(report).also { if (it) logger.info { "Stand-in remote: $button pressed" } }
    }

    fun release(): Boolean =
        send(RELEASE).also { if (it) logger.info { "Stand-in remote: button released" } }

    private fun send(report: ByteArray): Boolean {
        if (!opened || !isDongleConnected()) return false
        reports += report.copyOf()
        return true
    }

    companion object {
        /** Every report starts with 0x05; a button is one set bit in bytes 2 to 4, none is the release. */
        val RELEASE = report(0x00, 0x00, 0x00)

        /** The buttons by the app's key code names; AIRMOUSE_OFF is the air mouse's "off" report. */
        val BUTTONS: Map<String, ByteArray> = linkedMapOf(
            "MIC" to report(0x00, 0x00, 0x08),
            "OVERLAY" to report(0x00, 0x00, 0x01),
            "AIRMOUSE" to report(0x00, 0x00, 0x02),
            "AIRMOUSE_OFF" to report(0x00, 0x00, 0x04),
            "UP" to report(0x00, 0x00, 0x40),
            "DOWN" to report(0x00, 0x00, 0x80),
            "LEFT" to report(0x00, 0x00, 0x10),
            "RIGHT" to report(0x00, 0x00, 0x20),
            "SELECT" to report(0x00, 0x01, 0x00),
            "BACK" to report(0x00, 0x02, 0x00),
            "SHORTCUT_1" to report(0x00, 0x04, 0x00),
            "SHORTCUT_2" to report(0x00, 0x08, 0x00),
            "CHAT" to report(0x00, 0x10, 0x00),
            "SHORTCUT_3" to report(0x00, 0x20, 0x00),
            "SHORTCUT_4" to report(0x00, 0x40, 0x00),
            "MISSION_CONTROL" to report(0x00, 0x80, 0x00),
            "VOL_PLUS" to report(0x01, 0x00, 0x00),
            "VOL_MINUS" to report(0x02, 0x00, 0x00),
            "THUMBS_UP" to report(0x04, 0x00, 0x00),
            "THUMBS_DOWN" to report(0x08, 0x00, 0x00),
        )

        private fun report(byte2: Int, byte3: Int, byte4: Int): ByteArray =
            byteArrayOf(0x05, 0x00, byte2.toByte(), byte3.toByte(), byte4.toByte())
    }
}
