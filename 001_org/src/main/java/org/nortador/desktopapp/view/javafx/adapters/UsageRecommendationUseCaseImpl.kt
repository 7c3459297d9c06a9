/*
 * Passes usage recommendations from the repository to observers: fetchRecommendation emits each
 * new one on a shared flow, and recommendationHasSeen reports to the repository that it was seen.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import org.nortador.desktopapp.recommendations.UsageRecommendationRepo
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendation
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendationUseCase

class UsageRecommendationUseCaseImpl(
    private val usageRecommendationRepo: UsageRecommendationRepo
) : UsageRecommendationUseCase {

    /**
     * No replay, so a recommendation emitted while nobody collects is lost.
     */
    private val _recommendation = MutableSharedFlow<UsageRecommendation>()

    override val recommendation: SharedFlow<UsageRecommendation>
        get() = _recommendation

    override suspend fun fetchRecommendation() {
        // A null result from the repository emits nothing.
        usageRecommendationRepo.fetchNewRecommendation()?.let { _recommendation.emit(it) }
    }

    override fun recommendationHasSeen() {
        usageRecommendationRepo.usageRecommendationHasSeen()
    }
}
