/*
 * Carries smooth-scroll parameters as a serializable class whose every field may be null.
 */
package org.nortador.desktopapp.http.commands

import kotlinx.serialization.Serializable

@Serializable
data class MouseScrollSmooth(
    val amount: Int?,
    val direction: MovementDirection?,
    val duration: Long?,
    val scrollBy: MouseScrollBy?,
    val requestId: String?,
)
