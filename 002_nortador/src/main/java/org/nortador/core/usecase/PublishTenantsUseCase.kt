/*
 * Republishes the local agents, foreground agents and localization context to the space context
 * service whenever any of them changes. The three state flows are merged into a triple, repeated
 * triples are dropped, the initial combined value is skipped, and the rest are sampled at the
 * service's send interval. Each sample is sent with retries, and collectLatest cancels a send
 * still in progress when a newer sample arrives.
 */
package org.nortador.core.usecase

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.sample
import org.nortador.common.RetryParams
import org.nortador.common.attemptError
import org.nortador.common.runWithRetry
import org.nortador.core.model.AgentRecord
import org.nortador.core.model.ForegroundAgents
import org.nortador.core.spacecontextservice.SpaceContextService
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@OptIn(ExperimentalCoroutinesApi::class)
class PublishTenantsUseCase(
    val spaceContextService: SpaceContextService,
    val localAgents: StateFlow<Set<AgentRecord>>,
    val foregroundAgents: StateFlow<ForegroundAgents>,
    val context: StateFlow<LocalizationContext>,
    val log: Logger = LoggerFactory.getLogger(PublishTenantsUseCase::class.java),
) {
    suspend operator fun invoke() {
        // Because every StateFlow already holds a value, combine emits the current state at once,
        // and drop(1) discards it, so only later changes get published.
        combine(localAgents, foregroundAgents, context, ::Triple)
            .distinctUntilChanged()
            .drop(1) // Skip the first event
            .sample(SpaceContextService.MESSAGE_SEND_INTERVAL)
            .collectLatest { tenants ->
                log.debug("Publishing tenants... {}", tenants)
                // Errors that remain after all retries are logged here and not rethrown, so
                // collection goes on with the next sample and invoke does not end.
                try {
                    runWithRetry(
                        RetryParams.DEFAULT,
                        // Logs each failed attempt before the next retry
                        { cause, attempt, params ->
                            log.attemptError("Failed to publish tenants", cause, attempt, params)
                        },
                    ) {
                        // The first, second and third parts are the local agents, foreground
                        // agents and context, in the order they were given to combine.
                        spaceContextService.updateTenants(tenants.first, tenants.second, tenants.third)
                        log.info("Published tenants")
                    }
                } catch (t: Throwable) {
                    log.error("Failed to publish tenants", t)
                }
            }
    }
}
