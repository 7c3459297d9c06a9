/*
 * Sends each rendered element to the impression logger for its kind: events, recommendations,
 * confirmations and alerts each have one, all built once over the same AnalyticsLogger. log picks
 * the logger by the render's type and hands the render on unchanged.
 */
package org.nortador.core.analytics

import org.nortador.core.render.Render
import org.nortador.core.render.RenderAlert
import org.nortador.core.render.RenderConfirmation
import org.nortador.core.render.RenderEvent
import org.nortador.core.render.RenderRecommendations

class AnalyticsRenderImpressionLogger(
    analyticsLogger: AnalyticsLogger
) {
    private val eventImpressionLogger = EventImpressionLogger(analyticsLogger)
    private val recommendationsImpressionLogger = RecommendationsImpressionLogger(analyticsLogger)
    private val confirmationImpressionLogger = ConfirmationImpressionLogger(analyticsLogger)
    private val alertImpressionLogger = AlertImpressionLogger(analyticsLogger)

    fun log(render: Render) {
        // Used as an expression with no else branch, so it must cover every Render subtype; a new
        // subtype fails to compile until it gets a logger here.
        val renderImpressionLogger = when (render) {
            is RenderEvent -> eventImpressionLogger
            is RenderRecommendations -> recommendationsImpressionLogger
            is RenderConfirmation -> confirmationImpressionLogger
            is RenderAlert -> alertImpressionLogger
        }
        renderImpressionLogger.log(render)
    }
}
