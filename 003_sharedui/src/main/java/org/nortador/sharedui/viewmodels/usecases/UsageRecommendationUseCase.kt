/*
 * Publishes a nullable recommendation through a SharedFlow; fetchRecommendation suspends, while
 * recommendationHasSeen does not.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.SharedFlow

interface UsageRecommendationUseCase {
    val recommendation: SharedFlow<UsageRecommendation?>
    fun recommendationHasSeen()
    suspend fun fetchRecommendation()
}
