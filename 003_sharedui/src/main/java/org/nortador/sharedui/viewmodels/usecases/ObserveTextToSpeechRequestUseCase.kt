/*
 * Supplies TextToSpeechPlayRequest values to collectors as a Flow.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.Flow

interface ObserveTextToSpeechRequestUseCase {
    val textToSpeechRequests: Flow<TextToSpeechPlayRequest>
}
