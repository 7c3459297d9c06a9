/*
 * Carries out the confirm choice of a confirmation render by running its option callback first,
 * then clearing the avatar to hidden.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.core.render.RenderConfirmation
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent

internal suspend fun confirmRenderConfirmation(render: RenderConfirmation, viewModel: AvatarViewModelImpl) {
    render.option.callback()
    //Clear the avatar state
    viewModel.onAvatarEvent(BaseAvatarEvent.ClearToHidden)
}
