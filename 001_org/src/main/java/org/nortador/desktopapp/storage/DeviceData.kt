/*
 * Serializable record of a device's two identifiers and its browser agent version.
 */
package org.nortador.desktopapp.storage

import kotlinx.serialization.Serializable

@Serializable
data class DeviceData(
    val deviceId: String,
    val alternateId: String,
    val browserAgentVersion: String
)
