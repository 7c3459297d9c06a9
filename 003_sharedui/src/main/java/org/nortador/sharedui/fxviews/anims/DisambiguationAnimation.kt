/*
 * Slides and fades the disambiguation pane in or out when the avatar enters or leaves a
 * disambiguation state. The public play filters transitions; the private play stops both
 * transitions, sets their endpoints from the pane's current height and starts them together.
 */
package org.nortador.sharedui.fxviews.anims

import javafx.animation.FadeTransition
import javafx.animation.Interpolator
import javafx.animation.TranslateTransition
import javafx.event.EventHandler
import javafx.util.Duration
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.fxviews.avatar.DisambiguationPane

/**
 * Disambiguation state animation. This class holds reference to the pane that needs to be animated
 * and plays them on the screen when the user transitions into or out of a disambiguation state.
 *
 * @property disambiguationPane disambiguation pane component.
 * @property onSizeUpdateRequest update the new bounds of the pane.
 */
internal class DisambiguationAnimation(private val disambiguationPane: DisambiguationPane,
                              private val onSizeUpdateRequest: () -> Unit) : AvatarAnimation {
    /**
     * The pane slides along Y between minus its own height and its resting offset of 0.
     */
    private val disambiguationYPositionAnimator = TranslateTransition(Duration(500.0), disambiguationPane).apply {
        interpolator = Interpolator.EASE_BOTH
    }
    private val disambiguationAlphaAnimator = FadeTransition(Duration(300.0), disambiguationPane).apply {
        interpolator = Interpolator.EASE_BOTH
    }

    override fun play(from: BaseAvatarState, to: BaseAvatarState) {
        // Acts only when either state is a disambiguation state, and visibility follows only the
        // target, so moving between two disambiguation states replays the show animation.
        if (from is BaseAvatarState.AvatarCloudResponseDisambiguation || from is BaseAvatarState.AvatarContextualSuggestionDisambiguation || from is BaseAvatarState.AvatarLocalDisambiguation
                || to is BaseAvatarState.AvatarCloudResponseDisambiguation || to is BaseAvatarState.AvatarContextualSuggestionDisambiguation || to is BaseAvatarState.AvatarLocalDisambiguation
        ) play(to is BaseAvatarState.AvatarCloudResponseDisambiguation || to is BaseAvatarState.AvatarContextualSuggestionDisambiguation || to is BaseAvatarState.AvatarLocalDisambiguation)
    }

    private fun play(willBeVisible: Boolean) {
        clearAnimators()

        setAnimators(willBeVisible)

        if (willBeVisible) {
            disambiguationPane.isVisible = true
            disambiguationYPositionAnimator.delay = Duration.ZERO
            onSizeUpdateRequest()
        } else {
            // has to fade out first than moves.
            disambiguationYPositionAnimator.delay = Duration(100.0)
            // Only the fade's end hides the pane: the fade ends at 300 ms, but the slide runs from
            // 100 ms to 600 ms, so the pane is already invisible during the last 300 ms of the
            // slide.
            disambiguationAlphaAnimator.onFinished = EventHandler {
                disambiguationPane.isVisible = false
                onSizeUpdateRequest()
            }
        }
        // start animations


        disambiguationAlphaAnimator.playFromStart()
        disambiguationYPositionAnimator.playFromStart()
    }

    private fun clearAnimators() {
        // Showing installs no finish handler, so without this reset a handler left by an earlier
        // hide would hide the pane when the show's fade ends.
        disambiguationAlphaAnimator.onFinished = EventHandler {  }
        disambiguationYPositionAnimator.stop()
        disambiguationAlphaAnimator.stop()
    }

    private fun setAnimators(isVisible: Boolean) {
        disambiguationYPositionAnimator.apply {
            // Uses the height at call time, for example height 120 gives -120 to 0 when showing;
            // an interrupted run restarts from these endpoints, not from its midway position.
            fromY = if (isVisible) -disambiguationPane.height else 0.0
            toY = if (isVisible) 0.0 else -disambiguationPane.height
        }

        disambiguationAlphaAnimator.apply {
            fromValue = if (isVisible) 0.0 else 1.0
            toValue = if (isVisible) 1.0 else 0.0
        }
    }
}
