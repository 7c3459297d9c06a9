/*
 * Starts tenant and context publishing when given true and suspends until both jobs end. It logs
 * at entry, at completion of each job and at exit.
 */
package org.nortador.core

import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

class PublishLatestState(private val core: BaseClientCore) {
    suspend operator fun invoke(shouldPublish: Boolean) {
        core.log.warn("connecton state latest")
        // When false, nothing is launched and the call returns right after logging.
        if (shouldPublish) {
            core.log.warn("publish state latest")
            // Tenants and context are published side by side; one failing does not cancel the other.
            supervisorScope {
                launch { core.publishTenants() }.apply {
                    // Runs when the tenant job ends for any reason, including failure or
                    // cancellation.
                    invokeOnCompletion { core.log.warn("No longer publishing tenants") }
                }
                launch { core.publishContext() }.apply {
                    invokeOnCompletion { core.log.warn("No longer publishing context") }
                }
            }
        }
        // Reached only after both child jobs complete, because supervisorScope waits for its
        // children.
        core.log.warn("finish publish state latest")
    }
}
