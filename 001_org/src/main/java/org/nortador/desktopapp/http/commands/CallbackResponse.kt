/*
 * Serializable reply pairing a request id with a success flag and an optional reason.
 */
package org.nortador.desktopapp.http.commands

import kotlinx.serialization.Serializable

@Serializable
data class CallbackResponse(
    val requestId: String,
    val status: Boolean,
    val reason: String?
)
