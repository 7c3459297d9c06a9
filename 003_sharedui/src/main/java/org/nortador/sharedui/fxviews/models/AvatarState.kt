/*
 * Lists every state the avatar view can be in, from hidden or idle to showing transcripts, errors,
 * suggestions or cloud replies. The sealed type makes a when over these states exhaustive.
 */
package org.nortador.sharedui.fxviews.models

sealed interface AvatarState {
    object Hidden : AvatarState
    object Idle : AvatarState
    object Toolbar : AvatarState
    data class ContextualSuggestion(val suggestion: String) : AvatarState
    data class UserTranscript(val userTranscript: String) : AvatarState
    data class Error(val error: String) : AvatarState
    data class CloudResponse(val userTranscript: String, val nortadorResponse: String) : AvatarState
    data class CloudDisambiguationResponse(
        val userTranscript: String,
        val nortadorResponse: String,
        val disambiguationItems: List<DisambiguationItem>
    ) : AvatarState {
        /**
         * Each choice pairs its display text with the action to run when it is clicked.
         */
        data class DisambiguationItem(val text: String, val onClick: () -> Unit)
    }
}
