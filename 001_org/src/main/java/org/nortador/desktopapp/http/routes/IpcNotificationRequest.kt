/*
 * Wraps a single IpcNotification under the JSON key "notification" for kotlinx serialization.
 */
package org.nortador.desktopapp.http.routes

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IpcNotificationRequest(@SerialName("notification") val notification: IpcNotification)
