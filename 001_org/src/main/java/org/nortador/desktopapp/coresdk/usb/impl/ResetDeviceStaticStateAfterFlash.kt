package org.nortador.desktopapp.coresdk.usb.impl

/**
 * Clears the cached static state of the device.
 */
internal suspend fun USBProviderImpl.resetDeviceStaticStateAfterFlash() {
    // Runs after flashing so that stale state is not reused.
    _usbRemoteInfoProvider.resetDeviceStaticState()
}
