/*
 * Logs rendered alerts as RenderAlertImpression events through the shared impression base.
 */
package org.nortador.core.analytics

internal class AlertImpressionLogger(
    analyticsLogger: AnalyticsLogger
) : BaseAnalyticsRenderImpressionLogger(
    analyticsLogger,
    "RenderAlertImpression"
)
