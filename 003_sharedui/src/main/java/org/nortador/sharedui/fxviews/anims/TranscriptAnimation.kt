package org.nortador.sharedui.fxviews.anims

import javafx.animation.FadeTransition
import javafx.animation.Interpolator
import javafx.animation.TranslateTransition
import javafx.event.EventHandler
import javafx.util.Duration
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.fxviews.avatar.Transcript

/**
 * Transcript feature animation. this class holds reference to the transcript view and plays
 * out animation on the screen when the user switches between the states.
 *
 * @property transcript transcript component.
 * @property onSizeUpdateRequest update the new bounds of the transcript component.
 */
class TranscriptAnimation(private val transcript: Transcript, private val onSizeUpdateRequest: () -> Unit) : AvatarAnimation {

    private val transcriptPositionAnimator = TranslateTransition(Duration(500.0), transcript).apply {
        interpolator = Interpolator.EASE_BOTH
    }
    private val transcriptAlphaAnimator = FadeTransition(Duration(400.0), transcript).apply {
        interpolator = Interpolator.EASE_BOTH
    }

    /**
     * Depends only on the new state: any of these eight states shows the transcript, every other
     * state hides it.
     */
    override fun play(from: BaseAvatarState, to: BaseAvatarState) {
        // animate only based on updated state.
        if (to is BaseAvatarState.AvatarCloudResponseDisambiguation ||
                to is BaseAvatarState.AvatarCloudResponse ||
                to is BaseAvatarState.AvatarContextualSuggestion ||
                to is BaseAvatarState.AvatarContextualSuggestionDisambiguation ||
                to is BaseAvatarState.AvatarLocalDisambiguation ||
                to is BaseAvatarState.AvatarErrorResponse ||
                to is BaseAvatarState.AvatarCloudNotification ||
                to is BaseAvatarState.AvatarRecommendation
        ) play(true) else play(false)
    }

    /**
     * main entry point to invoke animations.
     *
     * @param willBeVisible describes if this component will be visible. if new state shows this content true. otherwise false.
     */
    private fun play(willBeVisible: Boolean) {

        // Stops both transitions and drops any pending hide, so a quick show after a hide keeps
        // the view visible.
        clearTranscriptAnimators()

        setTranscriptAnimators(willBeVisible)

        if (willBeVisible) {
            // first make it visible.
            transcript.isVisible = true
            // then inform that size has changed.
            onSizeUpdateRequest()
        } else {
            // The hide waits for the slide (500 ms), not the fade (400 ms), so the view is already
            // transparent when it is hidden.
            transcriptPositionAnimator.onFinished = EventHandler {
                // hide the view.
                transcript.isVisible = false
                // then notify the size changes.
                onSizeUpdateRequest()
            }
        }

        transcriptPositionAnimator.playFromStart()
        transcriptAlphaAnimator.playFromStart()
    }

    private fun clearTranscriptAnimators() {
        // Cleared before stopping so that the stop cannot hide the view.
        transcriptPositionAnimator.onFinished = EventHandler { }
        transcriptPositionAnimator.stop()
        transcriptAlphaAnimator.stop()
    }

    private fun setTranscriptAnimators(isVisible: Boolean) {
        if (isVisible) {
            transcriptPositionAnimator.apply {
                // Always enters from a fixed 200 to the right, whatever the current position or
                // width.
                fromX = 200.0
                toX = 0.0
            }
            transcriptAlphaAnimator.apply {
                fromValue = 0.0
                toValue = 1.0
            }
        } else {
            transcriptPositionAnimator.apply {
                fromX = 0.0
                // Leaves by its full current width, e.g. a 300 wide transcript slides from 0 to
                // 300.
                toX = transcript.width
            }
            transcriptAlphaAnimator.apply {
                fromValue = 1.0
                toValue = 0.0
            }
        }
    }
}
