/*
 * Callback that takes the text of a shown recommendation.
 */
package org.nortador.sharedui.utils

interface RecommendationEvents {
    fun recommendationHasShown(recommendation: String)
}
