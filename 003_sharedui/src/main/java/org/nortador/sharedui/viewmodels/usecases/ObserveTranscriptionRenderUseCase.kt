/*
 * Accepts TranscriptionModeRenderEvent values and exposes separate SharedFlows for those events
 * and for TranscriptionModeRenderError values.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.SharedFlow

interface ObserveTranscriptionRenderUseCase {
    fun publishEvent(renderEvent: TranscriptionModeRenderEvent)
    fun getEvents(): SharedFlow<TranscriptionModeRenderEvent>
    fun getErrors(): SharedFlow<TranscriptionModeRenderError>
}
