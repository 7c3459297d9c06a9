/*
 * Data-class implementation of RenderRecommendations that the RenderExt mapping fills from an
 * agent recommendations payload.
 */
package org.nortador.core.render

data class RenderRecommendationsImpl(
    override val title: String,
    override val recommendations: List<RenderRecommendations.Option>,
    override val requestId: String,
    override val kind: String?,
) : RenderRecommendations
