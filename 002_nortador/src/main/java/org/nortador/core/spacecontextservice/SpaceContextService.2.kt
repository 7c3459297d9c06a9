/*
 * Defines a suspending contract for submitting a batch of agent contexts, with a shared
 * five-second response timeout constant.
 */
package org.nortador.core.spacecontextservice

import org.nortador.core.spacecontextservice.model.AgentContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

interface SpaceContextService: Service {

    suspend fun updateAgentContext(agentContext: List<AgentContext>)


    companion object {
        val RESPONSE_TIMEOUT: Duration = 5.seconds
    }
}

