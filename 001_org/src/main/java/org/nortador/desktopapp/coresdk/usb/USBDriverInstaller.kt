/*
 * Driver install hook whose default body does nothing and never calls isClaimable.
 */
package org.nortador.desktopapp.coresdk.usb

interface USBDriverInstaller {
    suspend fun install(isClaimable: suspend () -> Boolean) {}
}
