/*
 * Filters messages lazily as the flow is collected, forwarding each one whose destination locator
 * is web or local to the current client id held by the service, and logging a warning for every
 * other one.
 */
package org.nortador.core.spacecontextservice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.agent.model.Locator
import org.nortador.agent.model.Message
import org.nortador.agent.model.isLocal
import org.nortador.agent.model.isWeb

/**
 * Passes on only the messages whose destination is the web or this client; others are logged and dropped.
 */
class ExpectedByClientFilterFlow(private val upstream: Flow<Message>, private val service: SpaceContextServiceImpl) : Flow<Message> {
  public override suspend fun collect(collector: FlowCollector<Message>): Unit {
    upstream.collect { value ->
      val destination: Locator = Locator(value.destination)
      val expectedByClient: Boolean = if (!isWeb(destination)) {
        // The client id is read again for each message, so a change in clientIdStream applies to
        // later messages without restarting collection.
        val clientId: String? = service.clientIdStream.value
        isLocal(destination, clientId ?: "")
      } else {
        true
      }
      if (!expectedByClient) {
        service.log.warn(("Ignoring a message that was not expected by this client: " + value))
      }
      if (expectedByClient) {
        collector.emit(value)
      }
    }
  }
}
