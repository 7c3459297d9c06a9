package org.nortador.desktopapp.coresdk.usb

/**
 * Checks whether a USB vendor and product pair is a known Nortador device of each kind.
 */
interface NortadorDeviceRegistry {
    fun isNortadorVendorKeyCodeDevice(vendorId: Int, productId: Int): Boolean
    /**
     * Variant that also matches on the USB interface number.
     */
    fun isNortadorVendorKeyCodeDevice(vendorId: Int, productId: Int, interfaceNumber: Int): Boolean
    fun isNortadorStandardKeyCodeDevice(vendorId: Int, productId: Int): Boolean
    fun isSoloUpdatableDongle(vendorId: Int, productId: Int): Boolean
}
