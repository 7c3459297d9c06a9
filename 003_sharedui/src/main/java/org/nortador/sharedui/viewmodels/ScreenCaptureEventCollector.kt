/*
 * Routes screen capture results to the view model. A text success and an image success each become
 * a spotlight response event, which the view model builds using the given scope. Search start,
 * search cancel and both error cases are no-ops.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.viewmodels.usecases.ScreenCaptureEvent

internal class ScreenCaptureEventCollector(private val viewModel: AvatarViewModelImpl, private val scope: CoroutineScope) :
    FlowCollector<ScreenCaptureEvent> {

    override suspend fun emit(value: ScreenCaptureEvent) {
        // Only successful captures produce an avatar event.
        when (value) {
            ScreenCaptureEvent.SearchStart -> {
            }
            ScreenCaptureEvent.SearchCancel -> {
            }
            is ScreenCaptureEvent.SuccessText -> {
                // The scope given at construction is passed through to the view model's builder;
                // this class does not use it itself.
                viewModel.onAvatarEvent(
                    viewModel.getSpotlightResponseReceivedEvent(
                        scope,
                        value
                    )
                )
            }
            is ScreenCaptureEvent.SuccessImage -> {
                viewModel.onAvatarEvent(
                    viewModel.getSpotlightResponseReceivedEvent(
                        scope,
                        value
                    )
                )
            }
            is ScreenCaptureEvent.CaptureError -> {
            }
            is ScreenCaptureEvent.ProcessError -> {
            }
        }
    }
}
