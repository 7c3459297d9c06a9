/*
 * Logs confirmation render impressions under the RenderConfirmationImpression event type.
 */
package org.nortador.core.analytics

internal class ConfirmationImpressionLogger(
    analyticsLogger: AnalyticsLogger,
): BaseAnalyticsRenderImpressionLogger(
    analyticsLogger = analyticsLogger,
    eventTypeId = "RenderConfirmationImpression",
)
