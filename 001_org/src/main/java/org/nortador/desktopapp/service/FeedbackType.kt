/*
 * Serializable enum of two feedback kinds, POSITIVE and NEGATIVE, passed to FeedbackService.send.
 */
package org.nortador.desktopapp.service

import kotlinx.serialization.Serializable

@Serializable
enum class FeedbackType {
    POSITIVE,
    NEGATIVE
}
