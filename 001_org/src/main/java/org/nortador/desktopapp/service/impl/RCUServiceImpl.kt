/*
 * Forwards remote buzz requests straight to the USB provider with no extra logic.
 */
package org.nortador.desktopapp.service.impl

import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.service.RCUService

class RCUServiceImpl(private val rcuProvider: USBProvider):RCUService {
    override fun buzzRemote() {
        rcuProvider.buzzRemote()
    }
}
