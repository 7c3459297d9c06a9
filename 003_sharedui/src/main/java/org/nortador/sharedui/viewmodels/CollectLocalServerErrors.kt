/*
 * Collects local server errors for as long as the flow keeps emitting. A wrong-region error
 * becomes a cloud error notification with a single select option, followed by the error chime.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.LocalServerError
import org.nortador.sharedui.viewmodels.usecases.ObserveLocalServerErrors

internal suspend fun collectLocalServerErrors(
    observeLocalServerErrors: ObserveLocalServerErrors,
    viewModel: AvatarViewModelImpl,
) {
    // The collect call suspends the caller until the errors flow completes or the coroutine is
    // cancelled.
    observeLocalServerErrors.errors.collect { error ->
        when (error) {
            LocalServerError.WRONG_REGION -> {
                // The request id is the error's toString(). The option's click is a bound
                // reference, so it keeps the showChangeRegionUseCase instance read at this moment.
                viewModel.onAvatarEvent(
                    BaseAvatarEvent.CloudErrorResponseReceived(
                        errorMessage = Strings.LOGIN_WRONG_REGION_ERROR_MESSAGE,
                        requestId = error.toString(),
                        errorNotificationOptions = listOf(
                            ErrorNotificationOption(
                                optionText = Strings.SELECT_CTA,
                                onClick = viewModel.showChangeRegionUseCase::showChangeRegionFlow
                            )
                        )
                    )
                )
                // The chime is requested only after onAvatarEvent has returned.
                viewModel.playChimeUseCase.playErrorChime()
            }
        }
    }
}
