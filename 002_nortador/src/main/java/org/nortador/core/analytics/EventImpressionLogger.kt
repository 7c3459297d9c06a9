/*
 * Logs event render impressions under the RenderEventImpression event type.
 */
package org.nortador.core.analytics

internal class EventImpressionLogger(
    analyticsLogger: AnalyticsLogger,
): BaseAnalyticsRenderImpressionLogger(
    analyticsLogger = analyticsLogger,
    eventTypeId = "RenderEventImpression",
)
