/*
 * Slides and fades a pane in from the right or out to the right, keeping it 16 px down. start
 * stops both transitions and takes their start points from the pane's current translation and
 * opacity, so a reversal continues from where the last run stopped. When showing, the pane becomes
 * visible and a size update is requested at once; when hiding, both wait until the slide ends.
 */
package org.nortador.sharedui.fxviews.anims

import javafx.animation.FadeTransition
import javafx.animation.Interpolator
import javafx.animation.TranslateTransition
import javafx.event.EventHandler
import javafx.scene.layout.Pane
import javafx.util.Duration

class WidgetShowHideAnimation(
    private val node: Pane,
    private val onSizeUpdateRequest: () -> Unit,
) {

    private val positionAnimator = TranslateTransition(Duration(500.0), node).apply {
        interpolator = Interpolator.EASE_BOTH
    }

    private val alphaAnimator = FadeTransition(Duration(400.0), node).apply {
        interpolator = Interpolator.EASE_BOTH
    }

    fun start(isVisible: Boolean) {
        setAnimators(isVisible)

        positionAnimator.playFromStart()
        alphaAnimator.playFromStart()

        when (isVisible) {
            true -> {
                node.isVisible = true
                // Drops any pending hide handler, which would otherwise hide the pane when this
                // show finishes.
                positionAnimator.onFinished = null
                onSizeUpdateRequest()
            }
            false -> {
                positionAnimator.onFinished = EventHandler {
                    node.isVisible = false
                    onSizeUpdateRequest()
                }
            }
        }
    }

    private fun setAnimators(isVisible: Boolean) {
        positionAnimator.stop()
        alphaAnimator.stop()
        val yPos = 16.0
        // A hidden pane 300 px wide is first placed at X 300, Y 16, so it slides in from 300 to 0.
        if (!node.isVisible && isVisible) {
            node.translateY = yPos
            node.translateX = node.width
        }

        positionAnimator.fromY = node.translateY
        positionAnimator.toY = yPos

        positionAnimator.fromX = node.translateX
        positionAnimator.toX = if (isVisible) 0.0 else node.width

        alphaAnimator.fromValue = node.opacity
        alphaAnimator.toValue = if (isVisible) 1.0 else 0.0
    }
}
