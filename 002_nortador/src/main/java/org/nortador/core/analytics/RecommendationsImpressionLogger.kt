/*
 * Logs recommendation render impressions under the RenderRecommendationsImpression event type.
 */
package org.nortador.core.analytics

internal class RecommendationsImpressionLogger(
    analyticsLogger: AnalyticsLogger,
): BaseAnalyticsRenderImpressionLogger(
    analyticsLogger = analyticsLogger,
    eventTypeId = "RenderRecommendationsImpression",
)
