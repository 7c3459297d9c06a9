/*
 * Keeps two state flows built from a fixed list of desktop agents: one holds a record per agent,
 * the other holds the focused agent and the remaining ones. updateAgentData writes each matching
 * message's version onto its agent and rebuilds that record, then sets focus to the one message
 * marked focus, or to none if zero or several are marked.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import mu.KotlinLogging
import org.nortador.core.model.AgentRecord
import org.nortador.core.model.ForegroundAgents
import org.nortador.core.model.asRecord
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.ContextMessage
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.ObservableAgentWrapper

internal class AgentRepositoryImpl(agents: List<DesktopAppAgent>) : AgentRepository {

    private val logger = KotlinLogging.logger { }
    private val _agentStream: MutableStateFlow<Set<AgentRecord>>
    private val _foregroundAgentStream: MutableStateFlow<ForegroundAgents>
    override val agentStream: StateFlow<Set<AgentRecord>>
    override val foregroundAgentStream: StateFlow<ForegroundAgents>

    init {
        // Converting to a set drops wrappers that compare equal.
        val wrappedAgents = agents.map { ObservableAgentWrapper(it) }.toSet()
        _agentStream = MutableStateFlow(wrappedAgents.map { it.asRecord() }.toSet())
        _foregroundAgentStream = MutableStateFlow(ForegroundAgents(null, wrappedAgents.map { it.agentName }.toSet()))

        agentStream = _agentStream.asStateFlow()
        foregroundAgentStream = _foregroundAgentStream.asStateFlow()
    }

    override fun updateAgentData(agentInfo: Collection<ContextMessage>) {

        _agentStream.update {
            it.map {
                // Agents with no message by that name keep their existing record.
                if (agentInfo.any { info -> info.name == it.agentName }) {
                    (it.agent as DesktopAppAgent).apply {
                        // single throws if two messages carry the same name, e.g. two entries
                        // named for one agent.
                        agentVersion = agentInfo.single { info -> info.name == it.agentName }.version
                    }.asRecord()
                } else {
                    it
                }
            }.toSet()
        }

        _foregroundAgentStream.update {
            val newValue = agentInfo.singleOrNull { context -> context.focus }?.name
            // An unchanged focus returns the same state, so nothing is logged.
            if (it.focused != newValue) {
                logger.debug { "Changing focus: new value: ${newValue ?: "none"}" }
                ForegroundAgents(
                    newValue,
                    it.all.filter { agent -> agent.agentId != newValue }.map { agent -> agent.agentId }.toSet()
                )
            } else {
                it
            }

        }

    }


}
