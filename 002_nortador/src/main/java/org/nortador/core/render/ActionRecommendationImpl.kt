/*
 * Pairs a title with the suspend callback for an action recommendation.
 */
package org.nortador.core.render

internal data class ActionRecommendationImpl(
    override val title: String,
    override val callback: suspend () -> Unit
) : RenderRecommendations.Action
