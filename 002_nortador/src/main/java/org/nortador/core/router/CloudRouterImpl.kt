/*
 * Sends each message to the cloud through the space context service, gated by a token-bucket
 * limiter. A route call either encodes the message to its transport form and sends the resulting
 * string, or logs a warning and throws RateLimitingException.
 */
package org.nortador.core.router

import io.github.bucket4j.Bucket
import org.nortador.agent.model.Message
import org.nortador.agent.model.MessageServiceTransport
import org.nortador.agent.model.toTransport
import org.nortador.core.cloudclient.RateLimitingException
import org.nortador.core.spacecontextservice.SpaceContextService
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class CloudRouterImpl(
    private val spaceContextService: SpaceContextService,
    private val log: Logger = LoggerFactory.getLogger(CloudRouterImpl::class.java),
    private val limiter: Bucket = getLimiter(),
) {
    suspend fun route(
        message: Message,
        localDeviceId: String,
        destinationDeviceId: String?,
    ) {
        // Takes one token without blocking; with the default limiter, once 60 are spent in a
        // minute, further calls fail until the refill.
        if (limiter.tryConsume(1)) {
            spaceContextService.send(
                spaceContextService.format.encodeToString(
                    MessageServiceTransport.serializer(),
                    message.toTransport(spaceContextService.format),
                ),
            )
        } else {
            val msg =
                "($localDeviceId != $destinationDeviceId) " +
                    "Did not route message to cloud, as " +
                    "the limiter has throttled it." +
                    "Message was directed to ${message.destination}."
            log.warn(msg)
            // Throttled calls end here, so the info log below marks only successful sends.
            throw RateLimitingException()
        }
        log.info("Routed ${message.agentOperationDescription} to cloud")
    }
}
