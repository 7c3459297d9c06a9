/*
 * Reads and stores the index of the last shown recommendation.
 */
package org.nortador.desktopapp.recommendations

import org.nortador.desktopapp.storage.UsageRecommendationData

interface RecommendationSettingsDao {
    fun update(lastShownIdx: Int)

    fun get(): UsageRecommendationData
}
