/*
 * Passes each transcription render error to handleTranscriptionModeRenderError, together with the
 * view model.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.collectLatest
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionRenderUseCase

internal class TranscriptionErrorsObserver(private val useCase: ObserveTranscriptionRenderUseCase, private val viewModel: AvatarViewModelImpl) {

    suspend fun observe() {
        // collectLatest cancels the previous handler block if a newer error arrives before that
        // block finishes.
        useCase.getErrors().collectLatest { handleTranscriptionModeRenderError(viewModel, it) }
    }

}
