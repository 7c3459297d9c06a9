/*
 * Shows each transcription render event as a cloud response. How long it stays before dismissal
 * depends on the transcription mode at the time of that event.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.collectLatest
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionRenderUseCase

internal suspend fun observeTranscriptionRender(
    observeTranscriptionRenderUseCase: ObserveTranscriptionRenderUseCase,
    viewModel: AvatarViewModelImpl,
    observeTranscriptionModeUseCase: ObserveTranscriptionModeUseCase
) {
    // With collectLatest, handling of an event that is still inside onAvatarEvent is cancelled
    // when a newer event arrives.
    observeTranscriptionRenderUseCase.getEvents().collectLatest { event ->
        viewModel.onAvatarEvent(
            BaseAvatarEvent.CloudResponseReceived(
                event.message,
                dismissAfter = if (observeTranscriptionModeUseCase.isInNotesTranscriptionMode()) {
                    10_000L
                } else if (observeTranscriptionModeUseCase.isInInputTranscriptionMode()) {
                    5_000L
                } else 2_750L
            )
        )
    }
}
