/*
 * Models a recommendation as either plain text or text paired with an onClick action; both
 * variants expose recommendationText.
 */
package org.nortador.sharedui.viewmodels.usecases

sealed interface UsageRecommendation {
    val recommendationText: String
    data class UtteranceRecommendation(override val recommendationText: String) : UsageRecommendation
    data class ClickRecommendation(override val recommendationText: String, val onClick: () -> Unit) : UsageRecommendation
}
