/*
 * Defines the avatar view model contract: the UI observes one state flow and reports user actions
 * through the callback methods.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.StateFlow
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.utils.BaseViewModel

interface AvatarViewModel : BaseViewModel {
    /**
     * A StateFlow always holds a current value, so a new collector gets the latest avatar state at
     * once.
     */
    val avatarState: StateFlow<AvatarStateData>
    fun onAvatarEvent(event: BaseAvatarEvent)
    fun onDisambiguationEscapeClick()
    fun onXioBallClick()
    fun onErrorCloseClicked(errorId: Long)
}
