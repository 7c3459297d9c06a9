/*
 * Feeds the remote driver required status into RcuFailureCollector, handing it a show event built
 * in advance.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUConnectionCheckUseCase

internal suspend fun observeRcuConnectionCheck(
    observeRCUConnectionCheckUseCase: ObserveRCUConnectionCheckUseCase,
    viewModelScope: CoroutineScope,
    viewModel: AvatarViewModelImpl,
) {
    val rcuConnectionFailureDismiss = SoloAvatarEvent.RCUConnectionFailure(show = false)
    // The show event carries a callback that launches a coroutine in viewModelScope, so the
    // dismiss event is sent in the view model's scope.
    val rcuConnectionFailureShow = SoloAvatarEvent.RCUConnectionFailure(show = true) {
        viewModelScope.launch { viewModel.onAvatarEvent(rcuConnectionFailureDismiss) }
    }
    // Suspends until the status flow completes or is cancelled.
    observeRCUConnectionCheckUseCase.findMyRemoteDriverRequiredStatus.collect(
        RcuFailureCollector(
            rcuConnectionFailureShow = rcuConnectionFailureShow,
            viewModel = viewModel
        )
    )
}
