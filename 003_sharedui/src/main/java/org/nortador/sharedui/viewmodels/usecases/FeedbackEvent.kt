/*
 * Carries a feedback message paired with the id of its request.
 */
package org.nortador.sharedui.viewmodels.usecases

data class FeedbackEvent(
    val message: String,
    val requestId: String,
)
