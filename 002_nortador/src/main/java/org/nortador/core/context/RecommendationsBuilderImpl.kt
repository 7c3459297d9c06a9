/*
 * Collects action recommendations in an in-memory list. Both public addAction overloads work out a
 * target location string and pass it to the private overload, which checks the title and action
 * and then appends an ActionRecommendation. If no agent is given, the target from the constructor
 * is used.
 */
package org.nortador.core.context

import kotlinx.serialization.json.JsonObject
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.RecommendationsBuilder
import org.nortador.agent.model.ActionRecommendation
import org.nortador.agent.model.Recommendation
import org.nortador.agent.model.RequestContext

internal class RecommendationsBuilderImpl(
    private val target: String,
    val requestContext: RequestContext
) : RecommendationsBuilder {

    override fun addAction(target: ActionDispatcher.Agent, title: String, action: String, params: JsonObject?) {
        // Throws ClassCastException when the agent is any ActionDispatcher.Agent other than
        // ActionDispatcherImpl.Agent.
        this.addAction((target as ActionDispatcherImpl.Agent).location, title, action, params)
    }

    override fun addAction(title: String, action: String, params: JsonObject?) {
        this.addAction(this.target, title, action, params)
    }

    private fun addAction(target: String, title: String, action: String, params: JsonObject?) {
        // Blank means empty or whitespace-only, and nothing is added when either check fails.
        if (title.isBlank()) { throw IllegalArgumentException("title is blank ") }
        if (action.isBlank()) { throw IllegalArgumentException("action is blank ") }

        recommendations.add(
            ActionRecommendation(
                title,
                target,
                action,
                params,
            )
        )
    }

    /**
     * The list is public and mutable, so callers read the recommendations in the order they were
     * added.
     */
    val recommendations = mutableListOf<Recommendation>()
}
