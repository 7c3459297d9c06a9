/*
 * Pairs a render entry point for FeedbackEvent with a SharedFlow of those events for observers.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.SharedFlow

interface ObserveFeedbackUseCase {
    fun render(event: FeedbackEvent)
    val feedbackEvents: SharedFlow<FeedbackEvent>
}
