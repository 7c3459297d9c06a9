/*
 * Wraps an Agent and copies its name and version at construction. Equality and hash cover the
 * agent and both copied strings, so records behave as values in sets.
 */
package org.nortador.core.model

import org.nortador.agent.Agent

class AgentRecord(val agent: Agent) {

    val agentName: String = agent.agentName
    val agentVersion: String = agent.agentVersion

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AgentRecord

        // Agent comparison relies on Agent.equals, and the name and version below are compared
        // case-sensitively.
        if (agent != other.agent) return false
        if (agentName != other.agentName) return false
        return agentVersion == other.agentVersion
    }

    override fun hashCode(): Int {
        var result = agent.hashCode()
        result = 31 * result + agentName.hashCode()
        result = 31 * result + agentVersion.hashCode()
        return result
    }

    override fun toString(): String {
        return "AgentRecord(agentName='$agentName', agentVersion='$agentVersion', agent=$agent)"
    }
}
