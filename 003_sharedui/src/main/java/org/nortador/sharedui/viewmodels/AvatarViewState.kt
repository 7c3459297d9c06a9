/*
 * Holds the avatar's displayed state in an immutable wrapper whose methods return the next state
 * rather than changing this one. A cloud reply moves the state forward only while a user
 * transcript is showing, and it keeps that transcript next to the reply text. Recommendations
 * always produce a disambiguation response that holds the title and the items.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.fxviews.models.AvatarState
import org.nortador.sharedui.fxviews.models.AvatarState.CloudDisambiguationResponse
import org.nortador.sharedui.fxviews.models.AvatarState.CloudDisambiguationResponse.DisambiguationItem
import org.nortador.sharedui.fxviews.models.AvatarState.CloudResponse
import org.nortador.sharedui.fxviews.models.AvatarState.UserTranscript

data class AvatarViewState(val avatarState: AvatarState) {

    fun onCloudResponse(response: String) = if (avatarState is UserTranscript) {
        AvatarViewState(
            CloudResponse(
                userTranscript = avatarState.userTranscript,
                nortadorResponse = response)
        )
    } else {
        // In any other state the same instance is returned, so the reply is ignored unless a
        // transcript is pending.
        this
    }

    fun onRecommendations(title: String, items: List<DisambiguationItem>) = if (avatarState is UserTranscript) {
        AvatarViewState(
            CloudDisambiguationResponse(
                userTranscript = avatarState.userTranscript,
                nortadorResponse = title,
                disambiguationItems = items
            )
        )
    } else {
        AvatarViewState(
            CloudDisambiguationResponse(
                userTranscript = "TODO",
                nortadorResponse = title,
                disambiguationItems = items
            )
        )
    }
}
