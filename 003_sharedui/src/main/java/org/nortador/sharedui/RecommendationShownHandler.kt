/*
 * Reports that a recommendation was shown: first to recommendation events with the state's
 * transcript, then to the recommendation view model.
 */
package org.nortador.sharedui

import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData

internal class RecommendationShownHandler(
    private val app: SoloDesktopApplicationBase,
) {
    suspend operator fun invoke(state: AvatarStateData) {
        app.recommendationEvents.recommendationHasShown(state.baseAvatarStateData.nortadorTranscript)
        app.recommendationViewModel.onRecommendationHasShown()
    }
}
