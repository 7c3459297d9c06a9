/*
 * A kotlinx-serializable record that holds a single index, lastShownIdx.
 */
package org.nortador.desktopapp.storage

import kotlinx.serialization.Serializable

@Serializable
data class UsageRecommendationData(
    val lastShownIdx: Int
)
