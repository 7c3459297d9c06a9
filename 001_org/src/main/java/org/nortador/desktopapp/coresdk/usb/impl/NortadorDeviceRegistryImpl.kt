/*
 * Answers whether a USB vendor/product id pair belongs to a known device family by comparing it
 * with ids that AppConfig holds as strings. Each string is parsed by Integer.decode on every call,
 * so config values may be hex like "0x1A2B" or decimal, and a malformed value throws
 * NumberFormatException when it is reached.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.coresdk.usb.NortadorDeviceRegistry

class NortadorDeviceRegistryImpl(
    private val appConfig: AppConfig,
) : NortadorDeviceRegistry {

    /**
     * Accepts the current or the old solo pair. The vendor id is checked first, so the product
     * string is only decoded after a vendor match.
     */
    override fun isNortadorStandardKeyCodeDevice(
        vendorId: Int,
        productId: Int,
    ): Boolean {
        if (vendorId == Integer.decode(appConfig.soloUsbDeviceVendorId) &&
            productId == Integer.decode(appConfig.soloUsbDeviceProductId)
        ) {
            return true
        }
        if (vendorId == Integer.decode(appConfig.soloOldUSbDeviceVendorId) &&
            productId == Integer.decode(appConfig.soloOldUsbDeviceProductId)
        ) {
            return true
        }
        return false
    }

    override fun isNortadorVendorKeyCodeDevice(
        vendorId: Int,
        productId: Int,
    ): Boolean {
        if (vendorId == Integer.decode(appConfig.soloVendorKeyCodeUsbDeviceVendorId) &&
            productId == Integer.decode(appConfig.soloVendorKeyCodeUsbDeviceProductId)
        ) {
            return true
        }
        return false
    }

    /**
     * The interface number from config is compared as a plain Int and is not decoded.
     */
    override fun isNortadorVendorKeyCodeDevice(
        vendorId: Int,
        productId: Int,
        interfaceNumber: Int,
    ): Boolean {
        return isNortadorVendorKeyCodeDevice(vendorId, productId) && interfaceNumber == appConfig.soloVendorKeyCodeUsbDeviceInterfaceNumber
    }

    /**
     * Accepts the current solo pair or the vendor-key-code pair, but not the old solo pair.
     */
    override fun isSoloUpdatableDongle(
        vendorId: Int,
        productId: Int,
    ): Boolean {
        if (vendorId == Integer.decode(appConfig.soloUsbDeviceVendorId) &&
            productId == Integer.decode(appConfig.soloUsbDeviceProductId)
        ) {
            return true
        }
        if (vendorId == Integer.decode(appConfig.soloVendorKeyCodeUsbDeviceVendorId) &&
            productId == Integer.decode(appConfig.soloVendorKeyCodeUsbDeviceProductId)
        ) {
            return true
        }
        return false
    }
}
