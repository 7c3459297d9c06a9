/*
 * Turns agent names or locators from a request's availableAgents into Agent handles. Each handle's
 * dispatchAction wraps the action and request context in an AgentOperation Message and sends it
 * through the shared Router. Agent is an inner class, so each handle routes through the router of
 * the dispatcher that created it.
 */
package org.nortador.core.context

import kotlinx.serialization.json.JsonObject
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.GetRequestId
import org.nortador.agent.model.Action
import org.nortador.agent.model.AgentMetadata
import org.nortador.agent.model.AgentOperation
import org.nortador.agent.model.Message
import org.nortador.agent.model.RequestContext
import org.nortador.core.router.Router

data class ActionDispatcherImpl(
  private val router: Router,
  private val requestContext: RequestContext
) : ActionDispatcher, GetRequestId {

  override val requestId: String
    get() = requestContext.requestId
  
  override suspend fun get(agentName: String): Agent? {
    val agentMetadata = requestContext.availableAgents[agentName] ?: return null
    return Agent(agentMetadata, requestContext)
  }

  /**
   * Scans agents in the map's iteration order and returns the first whose locations contain the
   * locator, or null when none do.
   */
  fun getByLocator(locator: String): ActionDispatcher.Agent? {
    val agentMetadata = requestContext
      .availableAgents
      .values
      .firstOrNull { locator in it.locations }
    return agentMetadata?.let {
      Agent(it, requestContext)
    }
  }

  inner class Agent(private val metadata: AgentMetadata, private val requestContext: RequestContext) : ActionDispatcher.Agent {
    /**
     * Evaluated at construction, so both get and getByLocator throw IllegalArgumentException for
     * an agent with an empty locations list; only the first location is ever routed to.
     */
    val location = metadata.locations.firstOrNull() ?: throw IllegalArgumentException("Agent '${metadata.name}' location not available")
    override val version: String
      get() = metadata.version

    override suspend fun dispatchAction(action: String, params: JsonObject?) {
      router.route(Message(location, AgentOperation(
        requestContext,
        Action(action, params)
      )))
    }
  }
}
