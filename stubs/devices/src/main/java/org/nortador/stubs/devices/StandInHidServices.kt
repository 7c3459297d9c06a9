// Stand-in for hid4java's HidServices on a machine without the dongle: its scans see the stand-in
// remote's HID interface while the stand-in dongle is on the bus, and raise the attach and detach
// events the app listens to when that changes (a dongle that rebooted since the last scan is a new
// device, as a new enumeration is for the library).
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
    /** The dongle's enumeration while it is on the bus, null while it is not. */
    private val dongleEnumeration: () -> Int?,
) : HidServices(specification) {

    private val listeners = CopyOnWriteArrayList<HidServicesListener>()
    private var attached: Int? = null

    override fun addHidServicesListener(listener: HidServicesListener) {
        listeners += listener
    }

    override fun removeHidServicesListener(listener: HidServicesListener) {
        listeners -= listener
    }

    /** Like the library's start, it scans once. */
    override fun start() = scan()

    /**
     * Does nothing here, unlike the library's stop, which ends its scanning thread; a scan runs
     * only when scan or start is called.
     */
    override fun stop() {}

    override fun shutdown() {}

    @Synchronized
    override fun scan() {
        val current = dongleEnumeration()
        if (current == attached) return
        val event = HidServicesEvent(remote)
        if (attached != null) listeners.forEach { it.hidDeviceDetached(event) }
        attached = current
        if (current != null) listeners.forEach { it.hidDeviceAttached(event) }
    }

    override fun getAttachedHidDevices(): List<HidDevice> = if (attached != null) listOf(remote) else emptyList()

    override fun getHidDevice(vendorId: Int, productId: Int, serialNumber: String?): HidDevice? =
        attachedHidDevices.firstOrNull { it.isVidPidSerial(vendorId, productId, serialNumber) }
}
