/*
 * Turns each feedback event into a cloud response avatar event on the view model, carrying over
 * its message and request id without change.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.FeedbackEvent

/**
 *  Collects feedback events flow and updates the viewmodel with the result.
 */
internal class FeedbackCollector(
    private val viewModel: AvatarViewModelImpl
) : FlowCollector<FeedbackEvent> {

    override suspend fun emit(value: FeedbackEvent) {
        // Each emitted value yields exactly one event; nothing is filtered or buffered here.
        viewModel.onAvatarEvent(
            BaseAvatarEvent.CloudResponseReceived(
                value.message,
                requestId = value.requestId
            )
        )
    }

}
