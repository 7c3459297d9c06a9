// Stand-in for hid4java's HidServices on a machine without the dongle: its scans see the stand-in
// remote's HID interface while the stand-in dongle is on the bus, and raise the attach and detach
// events the app listens to when that changes.
package org.nortador.stubs.devices

import java.util.concurrent.CopyOnWriteArrayList
import org.hid4java.HidDevice
import org.hid4java.HidServices
import org.hid4java.HidServicesListener
import org.hid4java.HidServicesSpecification
import org.hid4java.event.HidServicesEvent

class StandInHidServices(
    specification: HidServicesSpecification,
    private val remote: StandInRemote,
    private val isDongleConnected: () -> Boolean,
) : HidServices(specification) {

    private val listeners = CopyOnWriteArrayList<HidServicesListener>()
    private var attached = false

    override fun addHidServicesListener(listener: HidServicesListener) {
        listeners += listener
    }

    override fun removeHidServicesListener(listener: HidServicesListener) {
        listeners -= listener
    }

    /** Like the library's start, it scans once. */
    override fun start() = scan()

    override fun stop() {}

    override fun shutdown() {}

    @Synchronized
    override fun scan() {
        val connected = isDongleConnected()
        if (connected == attached) return
        attached = connected
        val event = HidServicesEvent(remote)
        listeners.forEach { if (connected) it.hidDeviceAttached(event) else it.hidDeviceDetached(event) }
    }

    override fun getAttachedHidDevices(): List<HidDevice> = if (attached) listOf(remote) else emptyList()

    override fun getHidDevice(vendorId: Int, productId: Int, serialNumber: String?): HidDevice? =
        attachedHidDevices.firstOrNull { it.isVidPidSerial(vendorId, productId, serialNumber) }
}
