/*
 * Data class holding an event render's title, request id and optional kind.
 */
package org.nortador.core.render

data class RenderEventImpl(
    override val title: String,
    override val requestId: String,
    override val kind: String?,
) : RenderEvent
