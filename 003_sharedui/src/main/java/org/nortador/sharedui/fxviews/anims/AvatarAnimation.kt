/*
 * Contract for animators that react to each change from one avatar state to another.
 */
package org.nortador.sharedui.fxviews.anims

import org.nortador.sharedui.avatarmanager.state.BaseAvatarState

interface AvatarAnimation {
    fun play(from: BaseAvatarState, to: BaseAvatarState)
}
