/*
 * Serializable data holding deltaX/deltaY, the airMouseButtonIsDown flag, and a requestId that may
 * be null.
 */
package org.nortador.desktopapp.http.commands

import kotlinx.serialization.Serializable

@Serializable
data class MouseMovementBy(
    val deltaX: Int,
    val deltaY: Int,
    val airMouseButtonIsDown: Boolean,
    val requestId: String?
)
