package org.nortador.sharedui.fxviews.anims

import javafx.animation.Interpolator
import javafx.animation.TranslateTransition
import javafx.scene.Node
import javafx.util.Duration

/**
 * Animator to handle the main view container animation. These animations can be invoked from the external component
 * to adjust the position of the main view.
 *
 * @property node node to animate.
 */
class ContainerAnimation(private val node: Node) {
    /**
     * One transition reused across calls, so a new start replaces a running one instead of
     * stacking.
     */
    private val positionAnimator = TranslateTransition(Duration(200.0), node).apply {
        interpolator = Interpolator.EASE_BOTH
    }

    /**
     * this method starts the animation and sets the final translation y of the view.
     *
     * @param translationY the final translation of the view.
     * @param onFinish lambda that runs on animation finished.
     */
    fun start(translationY: Double, onFinish: () -> Unit = {}) {
        setAnimators(translationY)
        // Set after the reset, so only the latest caller's callback runs; an interrupted move
        // never fires its callback.
        positionAnimator.setOnFinished { onFinish() }
        positionAnimator.playFromStart()
    }

    /**
     * reusable method to set animation properties to the animators.
     *
     * @param translationY the final translation of the view.
     */
    private fun setAnimators(translationY: Double) {
        positionAnimator.apply {
            stop()
            onFinished = null
            // Starts from the current offset, so a move cut off halfway continues smoothly, e.g.
            // at 40 going to 100 moves 60.
            fromY = node.translateY
            toY = translationY
        }
    }
}
