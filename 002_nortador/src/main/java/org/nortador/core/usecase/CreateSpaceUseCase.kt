/*
 * Creates a space through the space context service from the current local agents, foreground
 * agents and localization context, run under runWithRetry with default parameters and logging
 * failed attempts; the service's string result is logged and returned.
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

internal class CreateSpaceUseCase(
  val spaceContextService: SpaceContextService,
  val localAgents: StateFlow<Set<AgentRecord>>,
  val foregroundAgents: StateFlow<ForegroundAgents>,
  val context: StateFlow<LocalizationContext>,
  val log: Logger = LoggerFactory.getLogger(CreateSpaceUseCase::class.java)
) {
  suspend operator fun invoke(): String {
    log.debug("Creating space...")
    // The StateFlow values are read inside the block, so each attempt the block runs sends the
    // snapshots current at that moment, not those from the first call.
    return runWithRetry(
      RetryParams.DEFAULT,
      onError = { cause, attempt, params ->
        log.attemptError("Failed to create space", cause, attempt, params)
      }
    ) { _ ->
      spaceContextService.createSpace(
        localAgents.value,
        foregroundAgents.value,
        context.value
      ).also {
        log.info("Space created: $it")
      }
    }
  }
}
