/*
 * Serializable enum with two values, RCU and VOICE, passed to FeedbackService.send.
 */
package org.nortador.desktopapp.service

import kotlinx.serialization.Serializable

@Serializable
enum class FeedbackInput {
    RCU,
    VOICE
}
