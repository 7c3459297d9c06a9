/*
 * Joins a space for a peer through SpaceContextService and returns the space id the service gives
 * back. The call runs inside runWithRetry with the default parameters and an onError callback that
 * logs each failure's cause and attempt number. The local agents, foreground agents and
 * localization context come from three StateFlows.
 */
package org.nortador.core.usecase

import kotlinx.coroutines.flow.StateFlow
import org.nortador.common.RetryParams
import org.nortador.common.attemptError
import org.nortador.common.runWithRetry
import org.nortador.core.model.AgentRecord
import org.nortador.core.model.ForegroundAgents
import org.nortador.core.spacecontextservice.SpaceContextService
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class JoinSpaceUseCase(
    val spaceContextService: SpaceContextService,
    val localAgents: StateFlow<Set<AgentRecord>>,
    val context: StateFlow<LocalizationContext>,
    val foregroundAgents: StateFlow<ForegroundAgents>,
    val log: Logger = LoggerFactory.getLogger(JoinSpaceUseCase::class.java),
) {
    suspend operator fun invoke(peerId: String): String {
        log.debug("Joining space...")
        return runWithRetry(
            params = RetryParams.DEFAULT,
            onError = { cause, attempt, params ->
                log.attemptError("Failed to join space", cause, attempt, params)
            },
        ) {
            // The flow values are read inside the block, so each run of the block sends the flows'
            // current values, not ones captured when invoke was called.
            val spaceId = spaceContextService.joinSpace(
                peerId,
                localAgents.value,
                foregroundAgents.value,
                context.value,
            )
            log.info("Joined space: $spaceId")
            // As the block's last expression, spaceId is the value that invoke returns.
            spaceId
        }
    }
}
