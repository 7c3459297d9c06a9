/*
 * Holds the title, request id and optional kind of an alert render.
 */
package org.nortador.core.render

internal data class RenderAlertImpl(
    override val title: String,
    override val requestId: String,
    override val kind: String?
) : RenderAlert
