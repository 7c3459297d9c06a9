/*
 * Data class carrying a confirmation render's title, request id, nullable kind and chosen option.
 */
package org.nortador.core.render

data class RenderConfirmationImpl(
    override val title: String,
    override val requestId: String,
    override val kind: String?,
    override val option: RenderConfirmation.Option,
) : RenderConfirmation
