/*
 * Puts each final transcript's text into the class notes panel, then requests its automatic
 * dismissal from the app.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.core.spacecontextservice.model.FinalTranscript

internal class ClassNotesTranscriptCollector(
    private val app: SoloDesktopApplicationBase,
) : FlowCollector<FinalTranscript> {
    override suspend fun emit(value: FinalTranscript) {
        // If input transcription mode is on, the transcript is dropped even in notes mode.
        if (app.observeTranscriptionModeUseCase.isInNotesTranscriptionMode() &&
            !app.observeTranscriptionModeUseCase.isInInputTranscriptionMode()
        ) {
            app.soloContainer.setClassNotesState(true, value.text)
            app.automaticallyDismissClassnotesTranscription()
        }
    }
}
