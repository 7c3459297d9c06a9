/*
 * Routes messages through the wrapped router and can also consume the space context service's
 * message stream, routing each incoming operation in its own child coroutine.
 */
package org.nortador.core.usecase

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.nortador.agent.model.Message
import org.nortador.core.router.Router
import org.nortador.core.router.agentOperationDescription
import org.nortador.core.spacecontextservice.SpaceContextService
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class RouteUseCase(
    val spaceContextService: SpaceContextService,
    val router: Router,
    val log: Logger = LoggerFactory.getLogger(RouteUseCase::class.java),
) : Router {

    override suspend fun route(message: Message) = router.route(message)

    suspend fun routeAgentOperations() {
        // The function returns only after the stream completes and every launched routing job has
        // finished.
        coroutineScope {
            spaceContextService.messageStream.collect { operation ->
                launch {
                    try {
                        // Each operation runs in a separate launch, so a slow route does not delay
                        // collecting later messages, and a failure is logged without cancelling
                        // sibling jobs or the collection.
                        route(operation)
                    } catch (t: Throwable) {
                        log.error("Failed to handle operation: ${operation.agentOperationDescription}", t)
                    }
                }
            }
        }
    }
}
