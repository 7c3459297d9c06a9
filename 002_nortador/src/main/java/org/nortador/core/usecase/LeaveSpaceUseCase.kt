/*
 * Leaves the current space by asking SpaceContextService to delete tenants. The call runs inside
 * runWithRetry with the default parameters and an onError callback that logs each failure's cause
 * and attempt number.
 */
package org.nortador.core.usecase

import org.nortador.common.RetryParams
import org.nortador.common.attemptError
import org.nortador.common.runWithRetry
import org.nortador.core.spacecontextservice.SpaceContextService
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LeaveSpaceUseCase(
    val spaceContextService: SpaceContextService,
    val log: Logger = LoggerFactory.getLogger(LeaveSpaceUseCase::class.java),
) {
    suspend operator fun invoke() {
        log.debug("Leaving space...")
        runWithRetry(
            params = RetryParams.DEFAULT,
            onError = { cause, attempt, params ->
                log.attemptError("Failed to leave space", cause, attempt, params)
            },
        ) {
            spaceContextService.deleteTenants()
            // This line is reached only if deleteTenants returns without throwing.
            log.info("Left space")
        }
    }
}
