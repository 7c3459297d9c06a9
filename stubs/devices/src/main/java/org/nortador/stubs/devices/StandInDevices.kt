// Stand-in for the remote and its USB dongle, for machines without them: the bus that the app's
// USB seam (coresdk/usb/UsbLibraries.kt) reads instead of java-does-usb's Usb and hid4java's
// HidManager when the system property nortador.devices=stand-ins is set. It holds one dongle
// (StandInDongle, a USB device) whose HID interface carries the remote's reports (StandInRemote),
// and starts the control endpoint (ControlEndpoint) through which a try or a test presses buttons.
package org.nortador.stubs.devices

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import mu.KotlinLogging
import net.codecrete.usb.UsbDevice
import org.hid4java.HidServices
import org.hid4java.HidServicesSpecification

class StandInDevices private constructor(
    vendorId: Int,
    productId: Int,
    hidInterfaceNumber: Int,
    peerId: String,
) {
    private val logger = KotlinLogging.logger {}
    private val callbacks = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "stand-in-usb-events").apply { isDaemon = true }
    }

    @Volatile
    private var onConnected: Consumer<UsbDevice>? = null

    @Volatile
    private var onDisconnected: Consumer<UsbDevice>? = null

    val dongle = StandInDongle(vendorId, productId, hidInterfaceNumber, peerId, callbacks, ::reboot)
    val remote = StandInRemote(vendorId, productId, hidInterfaceNumber, peerId, dongle::isConnected)

    /** What Usb.getDevices() lists: the dongle while it is plugged in. */
    fun getDevices(): Collection<UsbDevice> = if (dongle.isConnected) listOf(dongle) else emptyList()

    fun setOnDeviceConnected(callback: Consumer<UsbDevice>) {
        onConnected = callback
    }

    fun setOnDeviceDisconnected(callback: Consumer<UsbDevice>) {
        onDisconnected = callback
    }

    /** What HidManager.getHidServices(spec) returns: HID services that see the remote's interface. */
    fun getHidServices(specification: HidServicesSpecification): HidServices =
        StandInHidServices(specification, remote) { dongle.enumeration.takeIf { dongle.isConnected } }

    /**
     * The dongle drops off the bus after a firmware transfer of its own and comes back
     * [REBOOT_MILLIS] later, as the real one re-enumerates; the library callbacks fire on their
     * own thread.
     */
    private fun reboot() {
        logger.info { "Stand-in dongle: rebooting after its firmware transfer" }
        callbacks.execute { onDisconnected?.accept(dongle) }
        callbacks.schedule({
            dongle.plugIn()
            logger.info { "Stand-in dongle: back on the bus" }
            onConnected?.accept(dongle)
        }, REBOOT_MILLIS, TimeUnit.MILLISECONDS)
    }

    /** The dongle is pulled out and plugged back in [REBOOT_MILLIS] later (control endpoint POST /dongle/replug). */
    fun replug() {
        logger.info { "Stand-in dongle: pulled out" }
        dongle.unplug()
        callbacks.execute { onDisconnected?.accept(dongle) }
        callbacks.schedule({
            dongle.plugIn()
            logger.info { "Stand-in dongle: plugged back in" }
            onConnected?.accept(dongle)
        }, REBOOT_MILLIS, TimeUnit.MILLISECONDS)
    }

    companion object {
        /** The setting: `-Dnortador.devices=stand-ins` selects these stand-ins. */
        const val SETTING = "nortador.devices"
        const val STAND_INS = "stand-ins"

        /** Port of the control endpoint on 127.0.0.1. */
        const val PORT_SETTING = "nortador.devices.port"
        const val DEFAULT_PORT = 47100

        /** The dongle's serial number, which the app takes as the peer id. */
        const val PEER_ID_SETTING = "nortador.devices.peerId"
        const val DEFAULT_PEER_ID = "NORTADOR-STANDIN-0001"

        const val REBOOT_MILLIS = 3_000L

        fun isSelected(): Boolean = System.getProperty(SETTING) == STAND_INS

        /**
         * Plugs in the stand-in dongle under the ids the app looks for and starts the control
         * endpoint.
         */
        fun start(vendorId: Int, productId: Int, hidInterfaceNumber: Int): StandInDevices {
            val devices = StandInDevices(
                vendorId,
                productId,
                hidInterfaceNumber,
                System.getProperty(PEER_ID_SETTING) ?: DEFAULT_PEER_ID
            )
            val port = System.getProperty(PORT_SETTING)?.toInt() ?: DEFAULT_PORT
            ControlEndpoint(devices, port)
            KotlinLogging.logger {}.info {
                "Stand-in dongle %04x:%04x plugged in; remote control endpoint on http://127.0.0.1:$port".format(vendorId, productId)
            }
            return devices
        }
    }
}
