package org.nortador.desktopapp.coresdk.usb.impl

import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller

// Relies on the interface's default install behaviour.
class DefaultUSBDriverInstaller : USBDriverInstaller
