/*
 * Builds the solo avatar state manager on the shared base manager. It starts from a hidden avatar
 * with empty strings and lists, -1 as the numeric field, a logged-in user with a valid
 * subscription and a started web server. Every dismissal becomes ClearToHidden.
 */
package org.nortador.sharedui.avatarmanager

import kotlinx.coroutines.CoroutineScope
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.BaseAvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.WebServerStatus

public class SoloAvatarStateManager(scope: CoroutineScope) :
    BaseAvatarStateManager(
        scope = scope,
        initialState = getInitialState()
    ) {

    /**
     * Ignores the passed state and always sends ClearToHidden through onEvent.
     */
    override suspend fun onDismiss(state: AvatarStateData) {
        onEvent(BaseAvatarEvent.ClearToHidden)
    }

    public companion object {
        /**
         * Lives in the companion so the superclass constructor call can use it before the instance
         * exists.
         */
        private fun getInitialState(): SoloAvatarStateData = SoloAvatarStateData(
            BaseAvatarStateData(
                BaseAvatarState.AvatarHidden,
                "",
                emptyList(),
                emptyList(),
                "",
                -1L,
                ""
            ),
            false,
            true,
            true,
            isUserLoggedIn = true,
            isUserSubscriptionValid = true,
            webServerStatus = WebServerStatus.Started
        )
    }
}
