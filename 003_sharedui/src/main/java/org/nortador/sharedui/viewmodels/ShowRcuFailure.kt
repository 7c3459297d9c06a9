/*
 * Sends the given RCU failure event to the view model, then calls its openInstallDriver.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

internal class ShowRcuFailure {
    suspend operator fun invoke(
        viewModel: AvatarViewModelImpl,
        rcuConnectionFailureDismiss: SoloAvatarEvent.RCUConnectionFailure
    ) {
        viewModel.onAvatarEvent(rcuConnectionFailureDismiss)
        viewModel.openInstallDriver()
    }
}
