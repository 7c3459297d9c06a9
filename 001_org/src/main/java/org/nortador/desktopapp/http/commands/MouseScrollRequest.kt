/*
 * Serializable request pairing a MouseScrollBy amount with a nullable requestId string.
 */
package org.nortador.desktopapp.http.commands

import kotlinx.serialization.Serializable

@Serializable
data class MouseScrollRequest(
    val scrollBy: MouseScrollBy,
    val requestId: String?,
)
