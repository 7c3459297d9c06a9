/*
 * Flow collector that sends the RCUConnectionFailure event it was given to the view model each
 * time true arrives; false values do nothing.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

internal class RcuFailureCollector(private val viewModel: AvatarViewModelImpl,
                          private val rcuConnectionFailureShow: SoloAvatarEvent.RCUConnectionFailure
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value)
            viewModel.onAvatarEvent(rcuConnectionFailureShow)
    }
}
