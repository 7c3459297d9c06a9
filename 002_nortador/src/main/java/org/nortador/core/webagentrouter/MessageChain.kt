/*
 * Joins the dispatcher and agent roles with the name of the agent that a chain addresses.
 */
package org.nortador.core.webagentrouter

import org.nortador.agent.ActionDispatcher

interface MessageChain : ActionDispatcher, ActionDispatcher.Agent {
    val agentName: String
}
