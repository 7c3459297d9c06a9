/*
 * Pairs a title with the suspend callback for an intent recommendation.
 */
package org.nortador.core.render

internal data class IntentRecommendationImpl(
    override val title: String,
    override val callback: suspend () -> Unit
) : RenderRecommendations.Intent
