/*
 * Persists the index of the last shown recommendation in preferences file storage.
 */
package org.nortador.desktopapp.recommendations

import org.nortador.desktopapp.storage.UsageRecommendationData
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage

class RecommendationSettingsDaoImpl(
    private val preferenceFileStorage: PreferencesFileStorage
) : RecommendationSettingsDao {
    /**
     * Replaces the whole stored record with one that holds only this index.
     */
    override fun update(lastShownIdx: Int) {
        preferenceFileStorage.usageRecommendationData = UsageRecommendationData(
            lastShownIdx
        )
    }

    override fun get(): UsageRecommendationData {
        // When nothing is stored yet, index 0 is returned without being written back.
        return preferenceFileStorage.usageRecommendationData ?: UsageRecommendationData(0)
    }
}
