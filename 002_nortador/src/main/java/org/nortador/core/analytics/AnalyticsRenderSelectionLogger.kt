/*
 * Logs a user's pick of a recommendation or a confirmation. The four log overloads unpack intent
 * and action variants into the same four values, a title, the request id, the intent or action
 * name and the params, so two shared loggers serve both variants.
 */
package org.nortador.core.analytics

import org.nortador.agent.model.ActionConfirmation
import org.nortador.agent.model.ActionRecommendation
import org.nortador.agent.model.IntentConfirmation
import org.nortador.agent.model.IntentRecommendation

class AnalyticsRenderSelectionLogger(
    analyticsLogger: AnalyticsLogger
) {
    private val recommendationsSelectionLogger = RecommendationsSelectionLogger(analyticsLogger)
    /**
     * Serves both confirmation overloads, for intents and for actions alike.
     */
    private val confirmationSelectionLogger = IntentConfirmationSelectionLogger(analyticsLogger)

    fun log(recommendation: IntentRecommendation, requestId: String) {
        recommendationsSelectionLogger.log(
            recommendation.title,
            requestId,
            recommendation.intent,
            recommendation.params
        )
    }

    /**
     * The action name fills the slot that the intent name takes in the overload above.
     */
    fun log(recommendation: ActionRecommendation, requestId: String) {
        recommendationsSelectionLogger.log(
            recommendation.title,
            requestId,
            recommendation.action,
            recommendation.params
        )
    }

    /**
     * Confirmations log confirmTitle as their title, whereas recommendations pass their title
     * field.
     */
    fun log(confirmation: IntentConfirmation, requestId: String) {
        confirmationSelectionLogger.log(
            confirmation.confirmTitle,
            requestId,
            confirmation.intent,
            confirmation.params
        )
    }

    fun log(confirmation: ActionConfirmation, requestId: String) {
        confirmationSelectionLogger.log(
            confirmation.confirmTitle,
            requestId,
            confirmation.action,
            confirmation.params
        )
    }
}
