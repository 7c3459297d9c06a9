/*
 * Forwards each subscription flag to the avatar as a subscription-status event with a fixed
 * message; nothing goes to the error state or the diagnostics.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.res.Strings

internal class SubscriptionStatusHandler(private val viewModel: StatusViewModelImpl) {
    suspend operator fun invoke(isSubscribed: Boolean) {
        viewModel.emitAvatarEvent(
            SoloAvatarEvent.UserSubscriptionStatusChanged(
                message = Strings.USER_WITHOUT_VALID_SUBSCRIPTION,
                isUserSubscriptionValid = isSubscribed
            )
        )
    }
}
