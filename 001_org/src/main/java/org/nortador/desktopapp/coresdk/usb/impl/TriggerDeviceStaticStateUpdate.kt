/*
 * Runs the hook, then makes up to two partial static-state updates, stopping early when no device
 * is present or an update succeeds.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

internal suspend fun USBProviderImpl.triggerDeviceStaticStateUpdate(before: suspend () -> Unit) {
    before()
    for (attempt in 0..1) {
        if (device.get() == null) break
        if (_usbRemoteInfoProvider.updateDeviceStaticState(fullUpdate = false)) break
        // one pause per failed update attempt
        delay(5.seconds)
    }
}
