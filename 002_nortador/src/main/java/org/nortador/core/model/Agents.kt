/*
 * Helpers for a StateFlow holding the current set of agent records: one wraps an Agent as a
 * record, the other finds the agent a Locator points to.
 */
package org.nortador.core.model

import kotlinx.coroutines.flow.StateFlow
import org.nortador.agent.Agent
import org.nortador.agent.model.Locator

fun Agent.asRecord(): AgentRecord = AgentRecord(this)

fun StateFlow<Set<AgentRecord>>.findDestinationAgentRecord(
    destination: Locator
): Agent {
    // Reads one snapshot, ignores case for both name and version, and returns the first match in
    // set order. If nothing matches, it throws and lists every name-version pair.
    val agents = value
    return agents.find { record ->
        record.agentName.equals(destination.agentName, true) &&
                record.agentVersion.equals(destination.agentVersion, true)
    }?.agent ?: throw IllegalStateException(
        "Agent $destination not found, available: ${
            agents.map { record ->
                "${record.agentName}-${record.agentVersion}"
            }
        }"
    )
}
