/*
 * Handles a chosen recommendation: hides the avatar first, then runs the option's callback, the
 * reverse of confirmRenderConfirmation's order.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.core.render.RenderRecommendations
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent

internal suspend fun selectDisambiguationOption(viewModel: AvatarViewModelImpl, option: RenderRecommendations.Option) {
    viewModel.onAvatarEvent(BaseAvatarEvent.ClearToHidden)
    option.callback()
}
