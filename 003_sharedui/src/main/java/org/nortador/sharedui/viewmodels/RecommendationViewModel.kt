/*
 * Turns usage recommendations from the use case into avatar events for the UI, and forwards
 * toolbar and display signals back to the use case. Null recommendations are dropped. Each
 * remaining recommendation becomes a solo avatar event. A fetch is launched in viewModelScope when
 * the toolbar opens, while the seen notice is passed on directly when the recommendation has been
 * shown.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.utils.BaseViewModelImpl
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendation
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendationUseCase

class RecommendationViewModel(
    private val usageRecommendationUseCase: UsageRecommendationUseCase,
    viewModelScope: CoroutineScope,
) : BaseViewModelImpl(viewModelScope) {

    /**
     * Built once when the view model is created; a single eagerly shared collection runs in
     * viewModelScope and every read returns the same flow.
     */
    val avatarEvents: SharedFlow<BaseAvatarEvent> =
        usageRecommendationUseCase.recommendation.filterNotNull().map {
            SoloAvatarEvent.SoloUsageRecommendationReceived(
                usageRecommendation = it,
                onClickAction = (it as? UsageRecommendation.ClickRecommendation)?.onClick
            )
        }.shareIn(viewModelScope, SharingStarted.Eagerly)

    fun onToolbarOpened() {
        // Launched rather than called inline, so onToolbarOpened returns at once.
        viewModelScope.launch {
            usageRecommendationUseCase.fetchRecommendation()
        }
    }

    fun onRecommendationHasShown() {
        usageRecommendationUseCase.recommendationHasSeen()
    }
}
