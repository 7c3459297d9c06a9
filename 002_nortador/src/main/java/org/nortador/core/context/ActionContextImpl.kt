/*
 * Presents an ActionDispatcher as an ActionContext by delegating every dispatcher call to it; the
 * wrapped dispatcher must also implement GetRequestId, or reading requestId throws
 * ClassCastException.
 */
package org.nortador.core.context

import org.nortador.agent.ActionContext
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.GetRequestId

class ActionContextImpl(private val actionDispatcher: ActionDispatcher) : ActionDispatcher by actionDispatcher, ActionContext {
  override suspend fun get(agentName: String): ActionDispatcher.Agent? = actionDispatcher[agentName]
  override val requestId get() = (actionDispatcher as GetRequestId).requestId
}
