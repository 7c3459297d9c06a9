/*
 * Forwards each USB monitoring event emitted into this flow collector straight to the provider's
 * processMonitoringEvent.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import kotlinx.coroutines.flow.FlowCollector

internal class MonitoringEventCollector(
    private val provider: USBProviderImpl,
) : FlowCollector<USBProviderImpl.USBMonitoringEvent> {
    override suspend fun emit(value: USBProviderImpl.USBMonitoringEvent) {
        provider.processMonitoringEvent(value)
    }
}
