/*
 * Animates the user transcript node as the avatar changes state. It slides in from the right and
 * fades in when a transcript appears, and slides out to the right and fades out when it leaves.
 * When a response arrives it slides down below the cloud transcript or disambiguation pane, and it
 * slides back up for the next transcript. play picks one of these paths from the pair of states;
 * each path stops all three transitions and clears their finish handlers before setting endpoints
 * and starting them.
 */
package org.nortador.sharedui.fxviews.anims

import javafx.animation.FadeTransition
import javafx.animation.Interpolator
import javafx.animation.TranslateTransition
import javafx.event.EventHandler
import javafx.util.Duration
import org.nortador.sharedui.logger
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarCloudResponse
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarCloudResponseDisambiguation
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarErrorNotification
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarErrorResponse
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarHidden
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarIdle
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarListening
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarLocalDisambiguation
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarUserTranscript
import org.nortador.sharedui.fxviews.avatar.DisambiguationPane
import org.nortador.sharedui.fxviews.avatar.Transcript
import org.nortador.sharedui.fxviews.avatar.UserTranscript

internal class UserTranscriptAnimation(
    private val userTranscript: UserTranscript,
    private val cloudTranscript: Transcript,
    private val disambiguation: DisambiguationPane,
    private val onSizeUpdateRequest: () -> Unit,
): AvatarAnimation {

    /**
     * Horizontal slide for showing and hiding; only its X endpoints are ever set.
     */
    private val transcriptPositionAnimator = TranslateTransition(Duration(400.0), userTranscript).apply {
        interpolator = Interpolator.EASE_BOTH
    }

    /**
     * Vertical slide, 100 ms longer than the others, that moves the transcript below a response
     * and back up.
     */
    private val transcriptYPositionAnimator = TranslateTransition(Duration(500.0), userTranscript).apply {
        interpolator = Interpolator.EASE_BOTH
    }

    private val transcriptAlphaAnimator = FadeTransition(Duration(400.0), userTranscript).apply {
        interpolator = Interpolator.EASE_BOTH
    }

    override fun play(from: BaseAvatarState, to: BaseAvatarState) {
        logger.debug {"AvatarState from $from to $to" }

        when {
            // Both disambiguation kinds use the disambiguation pane's height for the downward
            // target, while plain and error responses below use the cloud transcript's height.
            from is AvatarUserTranscript && (to is AvatarCloudResponseDisambiguation || to is AvatarLocalDisambiguation) -> {
                clearTranscriptAnimators()
                setTranscriptYAnimators(true)
                playForCloudResponse(true)
            }
            from is AvatarUserTranscript && (to is AvatarCloudResponse || to is AvatarErrorResponse) -> {
                clearTranscriptAnimators()
                setTranscriptYAnimators(false)
                playForCloudResponse(true)
            }
            (from !is AvatarCloudResponse && from !is AvatarCloudResponseDisambiguation && from !is AvatarLocalDisambiguation) || to !is AvatarUserTranscript -> {
                // With a user transcript on either side the node slides in or out horizontally;
                // among the other pairs only a move to hidden, idle, listening or error
                // notification hides it, and the rest leave it as it is.
                if (from is AvatarUserTranscript || to is AvatarUserTranscript)
                    play(to is AvatarUserTranscript)
                else if (to is AvatarHidden || to is AvatarIdle || to is AvatarListening || to is AvatarErrorNotification) {
                    clearTranscriptAnimators()
                    play(false)
                }
            }
            // From a response back to a new user transcript: slide the transcript back up
            else -> {
                clearTranscriptAnimators()
                setClearYAnimators()
                playForClearAnimation()
            }
        }
    }

    private fun playForClearAnimation(){
        userTranscript.translateX = 0.0
        userTranscript.isVisible = true

        // The size update waits until the transcript has settled back at translateY 0.
        transcriptYPositionAnimator.onFinished = EventHandler {
            onSizeUpdateRequest()
        }

        transcriptYPositionAnimator.playFromStart()
    }

    private fun playForCloudResponse(willBeVisible: Boolean){
        when (willBeVisible) {
            true -> {
                // Snaps any half-finished horizontal slide or fade to the shown position so only
                // the vertical move animates, and requests the size update before it starts.
                userTranscript.translateX = 0.0
                userTranscript.opacity = 1.0
                userTranscript.isVisible = true
                onSizeUpdateRequest()
                transcriptYPositionAnimator.playFromStart()
            }
            false -> play(false)
        }
    }

    /**
     * Showing makes the node visible and requests a size update at once, before the slide and fade
     * run.
     */
    private fun play(willBeVisible: Boolean) {
        clearTranscriptAnimators()
        setTranscriptAnimators(willBeVisible)

        when (willBeVisible) {
            true -> {
                userTranscript.isVisible = true
                onSizeUpdateRequest()
            }
            false -> {
                // Hiding waits for the horizontal slide to end before hiding the node; resetting
                // translateY there means the next show starts from the top.
                transcriptPositionAnimator.onFinished = EventHandler {
                    userTranscript.isVisible = false
                    userTranscript.translateY = 0.0
                    onSizeUpdateRequest()
                }
            }
        }

        transcriptPositionAnimator.playFromStart()
        transcriptAlphaAnimator.playFromStart()
    }

    private fun clearTranscriptAnimators() {
        // Handlers are emptied because a show sets none, so a leftover hide handler would
        // otherwise hide the node when the show's slide finishes; stop() itself does not run them.
        transcriptPositionAnimator.onFinished = EventHandler {}
        transcriptYPositionAnimator.onFinished = EventHandler {}
        transcriptYPositionAnimator.stop()
        transcriptPositionAnimator.stop()
        transcriptAlphaAnimator.stop()
    }

    private fun setTranscriptYAnimators(isForDisambiguation: Boolean) {
        transcriptYPositionAnimator.fromY = userTranscript.layoutY
        // Ends 12 px below the pane concerned: with a disambiguation pane 88 px tall, toY is 12 +
        // 88 = 100.
        transcriptYPositionAnimator.toY = if (isForDisambiguation) (12 + disambiguation.height) else (cloudTranscript.height + 12.0)
    }

    private fun setClearYAnimators() {
        // Starts from the current translateY, so a slide that interrupts the downward one reverses
        // from where it stopped.
        transcriptYPositionAnimator.fromY = userTranscript.translateY
        transcriptYPositionAnimator.toY = 0.0
    }

    private fun setTranscriptAnimators(isVisible: Boolean) {

        when (isVisible) {
            true -> {
                // Shows by sliding in from 200 px to the right while fading from transparent to
                // opaque.
                transcriptPositionAnimator.fromX = 200.0
                transcriptPositionAnimator.toX = 0.0

                transcriptAlphaAnimator.fromValue = 0.0
                transcriptAlphaAnimator.toValue = 1.0
            }
            false -> {
                transcriptPositionAnimator.fromX = 0.0
                // Hides by sliding right by the node's own width, so a 320 px transcript moves
                // from X 0 to X 320 while fading out.
                transcriptPositionAnimator.toX = userTranscript.width

                transcriptAlphaAnimator.fromValue = 1.0
                transcriptAlphaAnimator.toValue = 0.0
            }
        }
    }
}
