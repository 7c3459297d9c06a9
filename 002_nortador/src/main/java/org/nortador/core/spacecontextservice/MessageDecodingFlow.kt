/*
 * Decodes each upstream JSON string into a Message with the service's shared format and emits the
 * result, in upstream order.
 */
package org.nortador.core.spacecontextservice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.agent.model.Message

/**
 * Decodes JSON strings into messages, skipping any that fail to decode.
 */
class MessageDecodingFlow(
  private val upstream: Flow<String>,
  private val transform: Flow<String>,
  private val service: SpaceContextServiceImpl,
) : Flow<Message> {
  public override suspend fun collect(collector: FlowCollector<Message>): Unit {
    upstream.collect { json ->
      val message: Message? = runCatching { service.format.decodeFromString(Message.Companion.serializer(), json) }.getOrNull()
      if (message != null) {
        collector.emit(message)
      }
    }
  }
}
