/*
 * Turns a recommendation or confirmation into a deferred suspend callback. When the callback is
 * invoked, it wraps the chosen action or intent in an AgentOperation message, addresses it to the
 * item's target and hands it to the router, then records the selection in analytics under the
 * request id. The four build overloads differ only in which payload fields they read. The two
 * private helpers assemble the Message, so all routed messages share one shape.
 */
package org.nortador.core.render

import kotlinx.serialization.json.JsonObject
import org.nortador.agent.model.Action
import org.nortador.agent.model.ActionConfirmation
import org.nortador.agent.model.ActionRecommendation
import org.nortador.agent.model.AgentOperation
import org.nortador.agent.model.Intent
import org.nortador.agent.model.IntentConfirmation
import org.nortador.agent.model.IntentRecommendation
import org.nortador.agent.model.Message
import org.nortador.agent.model.RequestContext
import org.nortador.core.analytics.AnalyticsRenderSelectionLogger
import org.nortador.core.router.Router

// Each callback routes the selected operation first, then logs the selection.
class RenderCallbackBuilder(
    private val router: Router,
    private val analyticsSelectionLogger: AnalyticsRenderSelectionLogger,
) {

    /**
     * Returns a suspend () -> Unit rather than doing work, so nothing is routed until the caller
     * invokes it. Invoking it twice routes and logs twice.
     */
    fun build(requestContext: RequestContext, recommendation: ActionRecommendation) = suspend {
        router.route(
            getMessageForAction(
                destination = recommendation.target,
                requestContext = requestContext,
                recommendedAction = recommendation.action,
                params = recommendation.params,
            ),
        )
        // If route throws, this line is never reached, so a failed routing is not recorded as a
        // selection.
        analyticsSelectionLogger.log(recommendation, requestContext.requestId)
    }

    /**
     * The intent variant also forwards the utterance, which may be null.
     */
    fun build(requestContext: RequestContext, recommendation: IntentRecommendation) = suspend {
        router.route(
            getMessageForIntent(
                destination = recommendation.target,
                requestContext = requestContext,
                recommendedAction = recommendation.intent,
                params = recommendation.params,
                utterance = recommendation.utterance,
            ),
        )
        analyticsSelectionLogger.log(recommendation, requestContext.requestId)
    }

    /**
     * Confirmations travel the same routing path as recommendations; only the object passed to the
     * logger differs.
     */
    fun build(requestContext: RequestContext, confirmation: ActionConfirmation) = suspend {
        router.route(
            getMessageForAction(
                destination = confirmation.target,
                requestContext = requestContext,
                recommendedAction = confirmation.action,
                params = confirmation.params,
            ),
        )
        analyticsSelectionLogger.log(confirmation, requestContext.requestId)
    }

    fun build(requestContext: RequestContext, confirmation: IntentConfirmation) = suspend {
        router.route(
            getMessageForIntent(
                destination = confirmation.target,
                requestContext = requestContext,
                recommendedAction = confirmation.intent,
                params = confirmation.params,
                utterance = confirmation.utterance,
            ),
        )
        analyticsSelectionLogger.log(confirmation, requestContext.requestId)
    }

    /**
     * Here recommendedAction carries the intent name; params and utterance pass through unchanged,
     * nulls included.
     */
    private fun getMessageForIntent(
        destination: String,
        requestContext: RequestContext,
        recommendedAction: String,
        params: JsonObject?,
        utterance: String?,
    ): Message {
        return Message(
            destination = destination,
            data = AgentOperation(
                requestContext = requestContext,
                operation = Intent(intent = recommendedAction, utterance = utterance, params = params),
            ),
        )
    }

    /**
     * Action operations carry no utterance, unlike the intent path above.
     */
    private fun getMessageForAction(
        destination: String,
        requestContext: RequestContext,
        recommendedAction: String,
        params: JsonObject?,
    ): Message {
        return Message(
            destination = destination,
            data = AgentOperation(
                requestContext = requestContext,
                operation = Action(action = recommendedAction, params = params),
            ),
        )
    }
}
