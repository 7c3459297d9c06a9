/*
 * Turns each Render value from a flow into an avatar event on the view model, choosing the event
 * by the render's subtype and capitalizing titles before display. Alerts, recommendation lists and
 * inappropriate-title confirmations also play the error chime. Option handlers created here run
 * later, when the user selects them, so their suspend work is launched on the scope given at
 * construction rather than inside emit.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.nortador.core.render.Render
import org.nortador.core.render.RenderAlert
import org.nortador.core.render.RenderConfirmation
import org.nortador.core.render.RenderEvent
import org.nortador.core.render.RenderRecommendations
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.statedata.DisambiguationItem
import org.nortador.sharedui.avatarmanager.statedata.NortadorOption
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.capitalize

internal class RenderCollector(private val viewModel: AvatarViewModelImpl, private val scope: CoroutineScope) :
    FlowCollector<Render> {
    override suspend fun emit(render: Render) {
        when (render) {
            is RenderAlert -> {
                // Alerts show as cloud error responses carrying the request id, and the error
                // chime plays after the event is sent.
                viewModel.onAvatarEvent(
                    BaseAvatarEvent.CloudErrorResponseReceived(
                        render.title.capitalize(),
                        render.requestId
                    )
                )
                viewModel.playChimeUseCase.playErrorChime()
            }
            is RenderEvent -> {
                // Plain events show as a normal cloud response with no chime.
                viewModel.onAvatarEvent(
                    BaseAvatarEvent.CloudResponseReceived(
                        render.title.capitalize(),
                        requestId = render.requestId
                    )
                )
            }
            is RenderRecommendations -> {
                // Each recommendation becomes one disambiguation item, so three recommendations
                // give three items, each bound to its own option in the closure.
                viewModel.onAvatarEvent(BaseAvatarEvent.CloudResponseReceived(
                    render.title.capitalize(),
                    render.recommendations.map { option ->
                        DisambiguationItem(option.title.capitalize()) {
                            // Selecting an item starts a coroutine in scope, since the click
                            // happens after emit has returned.
                            scope.launch { selectDisambiguationOption(viewModel, option) }
                        }
                    },
                    render.requestId))
                viewModel.playChimeUseCase.playErrorChime()
            }
            is RenderConfirmation -> {
                // Titles flagged as inappropriate get confirm/cancel options on the avatar itself
                if (render.title.contains(Strings.INAPPROPRIATE)) {
                    // Only confirm and cancel are offered, in that order; confirm runs the
                    // render's callback and then clears, while cancel just clears without calling
                    // back.
                    val options = arrayOf(
                        NortadorOption(render.option.confirmTitle) { scope.launch { confirmRenderConfirmation(render, viewModel) } },
                        NortadorOption(render.option.cancelTitle) {
                            viewModel.onAvatarEvent(BaseAvatarEvent.ClearToHidden)
                        }
                    )
                    viewModel.onAvatarEvent(
                        BaseAvatarEvent.CloudNotificationReceived(
                            render.title.capitalize(),
                            render.requestId,
                            options = options.toList()
                        )
                    )
                    // The chime plays only on this path; the default use case path plays none
                    // here.
                    viewModel.playChimeUseCase.playErrorChime()
                } else {
                    //Otherwise hand it to the default confirmation use case
                    viewModel.defaultRenderConfirmationUseCase.push(render)
                }
            }
        }
    }
}
