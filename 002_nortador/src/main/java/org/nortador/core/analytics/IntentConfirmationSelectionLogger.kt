package org.nortador.core.analytics

/**
 * Binds selection logging to the "RenderConfirmationSelection" event type.
 */
private class IntentConfirmationSelectionLogger(
    analyticsLogger: AnalyticsLogger,
): BaseAnalyticsRenderSelectionLogger(
    analyticsLogger = analyticsLogger,
    eventTypeId = "RenderConfirmationSelection",
)
