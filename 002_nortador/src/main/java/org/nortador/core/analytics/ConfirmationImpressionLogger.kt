package org.nortador.core.analytics

/**
 * Binds impression logging to the "RenderConfirmationImpression" event type.
 */
private class ConfirmationImpressionLogger(
    analyticsLogger: AnalyticsLogger,
): BaseAnalyticsRenderImpressionLogger(
    analyticsLogger = analyticsLogger,
    eventTypeId = "RenderConfirmationImpression",
)
