/*
 * Computes the avatar pane's height by adding the heights of five sections, each picked by the
 * current base avatar state. Each extension returns its section's height, or 0.0 when that state
 * hides the section. calculateAvatarPaneHeight takes the state, error count and disambiguation
 * item count from SoloAvatarStateData and adds all five.
 */
package org.nortador.sharedui.fxviews.avatar

import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarCloudResponseDisambiguation
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarContextualSuggestion
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarContextualSuggestionDisambiguation
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarErrorNotification
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarHidden
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarIdle
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarListening
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarLocalDisambiguation
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarUserTranscript
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData

fun BaseAvatarState.calculateIdleHeight() = when(this) {
    // The idle section takes space only while listening or idle.
    AvatarListening, AvatarIdle -> 88.0
    else -> 0.0
}

fun BaseAvatarState.calculateNortadorTranscriptHeight() = when(this) {
    AvatarListening, AvatarIdle, AvatarHidden, AvatarUserTranscript, AvatarErrorNotification -> 0.0
    else -> 88.0
}

fun BaseAvatarState.calculateUserTranscriptHeight() = when(this) {
    AvatarListening, AvatarIdle, AvatarHidden, AvatarContextualSuggestionDisambiguation, AvatarContextualSuggestion, AvatarErrorNotification -> 0.0
    else -> 88.0
}

fun BaseAvatarState.calculateErrorPaneHeight(errorCount: Int) = when(this) {
    // Height grows with the error count: three errors give 264.0, and an empty error list gives
    // 0.0 even in the error state.
    AvatarErrorNotification -> errorCount * 88.0
    else -> 0.0
}

fun BaseAvatarState.calculateDisambiguationPaneHeight(itemCount: Int) = when(this) {
    AvatarContextualSuggestionDisambiguation,
    AvatarCloudResponseDisambiguation,
    AvatarLocalDisambiguation -> {
        // Only one page of items is shown at a time, plus the fixed extra rows
        val perPageMaxSize = itemCount.coerceAtMost(DisambiguationList.MAX_ITEM_COUNT)
        // With two items and a page limit of at least two, this gives 2 * 91 + 48 + 36 = 266.0,
        // and an empty list still gives 84.0.
        perPageMaxSize * 91.0 + 48.0 + 36.0
    }
    else -> {
        0.0
    }
}

fun calculateAvatarPaneHeight(
    avatarState: SoloAvatarStateData
): Double {
    val baseState = avatarState.baseAvatarStateData.avatarState
    // Sections can stack, so one cloud-response disambiguation item gives 88 + 88 + 175 = 351.0
    // when the page limit allows it.
    return baseState.calculateIdleHeight() +
            baseState.calculateNortadorTranscriptHeight() +
            baseState.calculateUserTranscriptHeight() +
            baseState.calculateErrorPaneHeight(avatarState.baseAvatarStateData.errorList.size) +
            baseState.calculateDisambiguationPaneHeight(avatarState.baseAvatarStateData.disambiguationList.size)
}
