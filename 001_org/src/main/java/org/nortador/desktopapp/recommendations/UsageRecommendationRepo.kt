/*
 * Supplies the next usage recommendation or null, and records that it was seen.
 */
package org.nortador.desktopapp.recommendations

import org.nortador.sharedui.viewmodels.usecases.UsageRecommendation

interface UsageRecommendationRepo {
    suspend fun fetchNewRecommendation(): UsageRecommendation?

    fun usageRecommendationHasSeen()
}
