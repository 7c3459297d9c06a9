/*
 * Merges context lists from local agents and from the web agent router into one name-sorted list
 * and sends it to the space context service. When the local agent set changes, transformLatest
 * drops the old per-agent combination and builds a new one. Router context arrives as JSON text
 * and is decoded into the same AgentContext type. The merged stream is deduplicated, sampled at
 * the service's send interval, and each sample is sent with retries; a newer sample cancels an
 * unfinished send.
 */
package org.nortador.core.usecase

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.transformLatest
import kotlinx.serialization.json.Json
import org.nortador.common.attemptError
import org.nortador.common.runWithRetry
import org.nortador.core.model.AgentRecord
import org.nortador.core.spacecontextservice.SpaceContextService
import org.nortador.core.spacecontextservice.model.AgentContext
import org.nortador.core.webagentrouter.WebAgentRouter
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class PublishContextUseCase(
    val spaceContextService: SpaceContextService,
    val webAgentRouter: WebAgentRouter?,
    val localAgents: StateFlow<Set<AgentRecord>>,
    val format: Json = Json,
    val log: Logger = LoggerFactory.getLogger(PublishContextUseCase::class.java)
) {
    /**
     * Collects the context from all local agents and connected agents to publish it to the space context service.
     */
    suspend operator fun invoke() {
        val localAgentsContext = getLocalAgentsContext()
        val webAgentRouterContext = getWebAgentRouterContext()

        // combine emits only after both sources have produced a value. Sorting by name makes equal
        // content compare equal, so distinctUntilChanged can drop repeats.
        val combinedContext = combine(localAgentsContext, webAgentRouterContext) { local, web ->
            (local + web).sortedBy { it.name }
        }

        publishContext(combinedContext)
    }

    /**
     * Publish the context to the space context service.
     */
    private suspend fun publishContext(combinedContext: Flow<List<AgentContext>>) {
        combinedContext
            .distinctUntilChanged()
            .sample(SpaceContextService.MESSAGE_SEND_INTERVAL)
            .collectLatest { context ->
                try {
                    log.debug("Publishing context...")

                    // If runWithRetry throws, the catch below logs it and collection continues
                    // with the next sample.
                    runWithRetry(onError = { cause, attempt, params ->
                        log.attemptError("Failed to publish context", cause, attempt, params)
                    }) {
                        spaceContextService.updateContext(context)

                        log.info("Published context")
                    }
                } catch (t: Throwable) {
                    log.error("Failed to publish context", t)
                }
            }
    }

    /**
     * Retrieve the context from all local agents.
     */
    private fun getLocalAgentsContext(): Flow<List<AgentContext>> {
        return localAgents
            .transformLatest { agentSet ->
                val agentFlows = agentSet.mapNotNull {
                    // An agent is left out if reading its agentContext throws or returns null.
                    runCatching {
                        it.agent.agentContext?.sample(SpaceContextService.MESSAGE_SEND_INTERVAL)?.map { ch ->
                            AgentContext(it.agentName, it.agentVersion, ch)
                        }
                    }.getOrNull()
                }

                if (agentFlows.isNotEmpty()) {
                    // combine waits until every agent flow has emitted once, then yields one entry
                    // per agent in set order.
                    emitAll(combine(agentFlows) { flows -> flows.toList() })
                } else {
                    // Emits an empty list so the outer combine is not held back when no local
                    // agent offers context.
                    emit(emptyList<AgentContext>())
                }
            }
    }

    /**
     * Retrieve the context from all connected agents.
     */
    private fun getWebAgentRouterContext(): Flow<List<AgentContext>> {
        // With no router, or if reading its context throws, this becomes a single empty list so
        // combine can still emit.
        return runCatching { webAgentRouter?.webAgentRouterContext }.getOrNull()?.sample(SpaceContextService.MESSAGE_SEND_INTERVAL)?.map { context ->
            if (context == null) emptyList()
            else try {
                format.decodeFromString<List<AgentContext>>(context)
            } catch (t: Throwable) {
                // A payload that fails to parse becomes an empty list, so the flow keeps running
                // instead of failing.
                log.warn("Failed to parse web agent router context: ${t.message}")
                emptyList<AgentContext>()
            }
        } ?: flowOf(emptyList())
    }
}
