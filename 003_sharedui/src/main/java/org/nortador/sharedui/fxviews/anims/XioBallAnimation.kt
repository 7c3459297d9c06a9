/*
 * Fades the ball out when the avatar goes to hidden or recommendation, and fades it in for any
 * other state. After a fade-out ends the ball is hidden and a size update is requested; before a
 * fade-in it is made visible and one is requested. Each fade starts from the current opacity, so
 * one that interrupts another continues from where it stopped. The ring is shown only in idle or
 * listening, and it is set at once without waiting for the fade.
 */
package org.nortador.sharedui.fxviews.anims

import javafx.animation.FadeTransition
import javafx.animation.Interpolator
import javafx.event.EventHandler
import javafx.util.Duration
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarHidden
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarIdle
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarListening
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarRecommendation
import org.nortador.sharedui.fxviews.avatar.XioBall

class XioBallAnimation(
    private val xioBall: XioBall,
    private val onSizeUpdateRequest: () -> Unit,
): AvatarAnimation {

    private val ballAlphaAnimator = FadeTransition(Duration(400.0), xioBall).apply {
        interpolator = Interpolator.EASE_BOTH
    }

    override fun play(from: BaseAvatarState, to: BaseAvatarState) {
        when {
            to is AvatarHidden || to is AvatarRecommendation -> {
                clearAnimators()
                setAnimators(false)
                ballAlphaAnimator.onFinished = EventHandler {
                    xioBall.isVisible = false
                    onSizeUpdateRequest()
                }
                ballAlphaAnimator.playFromStart()
            }
            else -> {
                clearAnimators()
                setAnimators(true)
                xioBall.isVisible = true
                onSizeUpdateRequest()
                ballAlphaAnimator.playFromStart()
            }
        }
        xioBall.isRingVisible = to is AvatarIdle || to is AvatarListening
    }

    private fun clearAnimators() {
        // An empty handler replaces any pending fade-out handler, which would otherwise hide the
        // ball when a later fade-in finishes; stop() does not run it.
        ballAlphaAnimator.onFinished = EventHandler {}
        ballAlphaAnimator.stop()
    }

    private fun setAnimators(isVisible: Boolean) {
        ballAlphaAnimator.fromValue = xioBall.opacity
        ballAlphaAnimator.toValue = if (isVisible) 1.0 else 0.0
    }
}
