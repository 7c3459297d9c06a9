/*
 * Turns remote-control button presses into avatar events. Back and overlay presses map to fixed
 * events, and an overlay press also plays the menu chime. A press of the ignored button sends one
 * of two injected events, chosen by login state. Only ButtonPressed events are handled, and any
 * other RCUEvent or button produces nothing.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.RCUButton
import org.nortador.sharedui.viewmodels.usecases.RCUEvent
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

/**
 *  Collects rcu events flow, processes results and updates the viewmodel with the result.
 */
internal class RcuEventCollector(
    private val viewModel: AvatarViewModelImpl,
    private val ignoredButtonPressedLoggedOut: SoloAvatarEvent.IgnoredButtonPressedLoggedOut,
    private val ignoredButtonPressedInvalidSubscription: SoloAvatarEvent.IgnoredButtonPressedInvalidSubscription

) : FlowCollector<RCUEvent> {

    override suspend fun emit(value: RCUEvent) {
        when {
            (value.button == RCUButton.BACK) && (value is RCUEvent.ButtonPressed) -> {
                viewModel.onAvatarEvent(BaseAvatarEvent.BackButtonPressed)
            }
            (value.button == RCUButton.OVERLAY) && (value is RCUEvent.ButtonPressed) -> {
                viewModel.onAvatarEvent(BaseAvatarEvent.OverlayButtonPressed)
                viewModel.playChimeUseCase.playMenuChime()
            }
            (value.button == RCUButton.IGNORED) && (value is RCUEvent.ButtonPressed) -> {
                // A logged-out user gets the logged-out event, and any logged-in state sends the
                // invalid-subscription event. The login state is read from its current value at
                // press time, not awaited.
                if(!viewModel.observeLoginState.loginState.value.isLoggedIn()) {
                    viewModel.onAvatarEvent(ignoredButtonPressedLoggedOut)
                } else {
                    viewModel.onAvatarEvent(ignoredButtonPressedInvalidSubscription)
                }
            }
        }
    }

}
