package org.nortador.desktopapp.coresdk.usb.impl

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

/**
 * Runs before, then makes at most two update attempts, stopping early when the device disappears
 * or an update succeeds.
 */
internal suspend fun USBProviderImpl.triggerDeviceStaticStateUpdate(before: suspend () -> Unit) {
    before()
    (0..1)
        .takeWhile { device.get() != null }
        .takeWhile { !_usbRemoteInfoProvider.updateDeviceStaticState(fullUpdate = false) }
        // one pause per failed update attempt
        .forEach { delay(5.seconds) }
}
