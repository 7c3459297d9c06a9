/*
 * Logs confirmation selections under the RenderConfirmationSelection event type, with the shared
 * selection fields.
 */
package org.nortador.core.analytics

internal class IntentConfirmationSelectionLogger(
    analyticsLogger: AnalyticsLogger,
): BaseAnalyticsRenderSelectionLogger(
    analyticsLogger = analyticsLogger,
    eventTypeId = "RenderConfirmationSelection",
)
