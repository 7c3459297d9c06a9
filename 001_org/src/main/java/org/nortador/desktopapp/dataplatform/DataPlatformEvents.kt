package org.nortador.desktopapp.dataplatform

import org.nortador.desktopapp.service.rcu.DeviceSpecs

/**
 * Contract for analytics events about chat and the RCU hardware; each call is expected to log one
 * event.
 */
interface DataPlatformEvents {

    /**
     * Called when microphone state changes
     * @param muted True if microphone is muted
     */
    fun chatMuted(muted: Boolean)

    /**
     * Called when the chat window is opened or closed.
     * @param isOpen If the chat window is open.
     */
    fun chatOpened(isOpen: Boolean)

    /**
     * Record RCU dongle specs.
     * @param specs HW and FW versions.
     */
    fun dongleSpecs(specs: DeviceSpecs)

    /**
     * Log RCU remote specs.
     * @param specs HW and FW versions.
     */
    fun remoteSpecs(specs: DeviceSpecs)
}
