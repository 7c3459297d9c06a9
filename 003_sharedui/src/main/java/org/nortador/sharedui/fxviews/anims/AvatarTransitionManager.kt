package org.nortador.sharedui.fxviews.anims

import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.fxviews.avatar.DisambiguationPane
import org.nortador.sharedui.fxviews.avatar.Transcript
import org.nortador.sharedui.fxviews.avatar.UserTranscript
import org.nortador.sharedui.fxviews.avatar.XioBall

/**
 * manager to control the avatar animations.
 */
internal class AvatarTransitionManager(
        private val xioBall: XioBall,
        private val transcript: Transcript,
        private val userTranscript: UserTranscript,
        private val disambiguationPane: DisambiguationPane
) {
    /**
     * Each child animation is built on first use, so creating the manager starts no transitions.
     */
    private val transcriptAnimation by lazy { TranscriptAnimation(transcript, onSizeUpdateRequest = { resizeRequestListener?.invoke() }) }
    /**
     * All four children report size changes through the same listener, read at call time, so it
     * may be set after construction.
     */
    private val xioBallAnimation by lazy { XioBallAnimation(xioBall, onSizeUpdateRequest = { resizeRequestListener?.invoke() }) }
    private val userTranscriptAnimation by lazy { UserTranscriptAnimation(userTranscript, transcript, disambiguationPane, onSizeUpdateRequest = { resizeRequestListener?.invoke() }) }
    private val disambiguationAnimation by lazy { DisambiguationAnimation(disambiguationPane, onSizeUpdateRequest = { resizeRequestListener?.invoke() }) }

    /**
     * global function to animate the view based on the state. Each animator is invoked with the previous state and the
     * new state. Based on that they determine if the widget will be visible.
     *
     * @param from the previous avatar state
     * @param to the new avatar state
     */
    fun animate(from: BaseAvatarState, to: BaseAvatarState) {
        // all set animations for child components.
        transcriptAnimation.play(from, to)
        // Every child gets every transition; each one decides for itself whether the change
        // concerns it.
        xioBallAnimation.play(from, to)
        // Also handed the transcript and disambiguation pane, so it can take their state into
        // account.
        userTranscriptAnimation.play(from, to)
        disambiguationAnimation.play(from, to)
    }


    /**
     * listener invoked when the animations request a size update.
     */
    var resizeRequestListener: (() -> Unit)? = null
}
