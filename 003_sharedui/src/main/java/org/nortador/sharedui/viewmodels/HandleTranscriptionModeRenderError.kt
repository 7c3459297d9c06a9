/*
 * Forwards a transcription-mode render error to the view model as a cloud error response, passing
 * its message and request id positionally.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.TranscriptionModeRenderError

internal suspend fun handleTranscriptionModeRenderError(
    viewModel: AvatarViewModelImpl,
    error: TranscriptionModeRenderError,
) {
    viewModel.onAvatarEvent(
        BaseAvatarEvent.CloudErrorResponseReceived(
            error.message,
            error.requestId
        )
    )
}
