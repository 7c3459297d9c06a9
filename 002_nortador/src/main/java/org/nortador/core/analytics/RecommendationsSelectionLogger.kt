/*
 * Logs recommendation selections under the RenderRecommendationsSelection event type.
 */
package org.nortador.core.analytics

internal class RecommendationsSelectionLogger(
    analyticsLogger: AnalyticsLogger,
): BaseAnalyticsRenderSelectionLogger(
    analyticsLogger = analyticsLogger,
    eventTypeId = "RenderRecommendationsSelection",
)
