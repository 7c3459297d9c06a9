package org.nortador.desktopapp.coresdk.usb.impl

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import org.nortador.desktopapp.coresdk.usb.UsbLibraries

/**
 * The USB library's monitoring API is callback-based rather than Flow-based; we adapt it via
 * callbackFlow/[awaitClose].
 */
internal suspend fun ProducerScope<USBProviderImpl.USBMonitoringEvent>.monitorDeviceEvents() {
    // These callbacks run on the USB library's thread, so trySendBlocking blocks there until the
    // channel accepts the event.
    UsbLibraries.setOnDeviceConnected { device ->
        trySendBlocking(USBProviderImpl.USBMonitoringEvent(device, isAttach = true))
    }
    UsbLibraries.setOnDeviceDisconnected { device ->
        trySendBlocking(USBProviderImpl.USBMonitoringEvent(device, isAttach = false))
    }
    // Suspends until the collector cancels or closes the flow.
    awaitClose()
}
