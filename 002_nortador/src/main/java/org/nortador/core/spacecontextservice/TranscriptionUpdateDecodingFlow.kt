/*
 * Decodes each upstream JSON string into a TranscriptionUpdate with the service's shared format
 * and emits it, in upstream order, every time the flow is collected.
 */
package org.nortador.core.spacecontextservice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.core.spacecontextservice.model.TranscriptionUpdate

/**
 * Decodes JSON strings into transcription updates, skipping any that fail to decode.
 */
class TranscriptionUpdateDecodingFlow(
  private val upstream: Flow<String>,
  private val transform: Flow<String>,
  private val service: SpaceContextServiceImpl,
) : Flow<TranscriptionUpdate> {
  public override suspend fun collect(collector: FlowCollector<TranscriptionUpdate>): Unit {
    upstream.collect { json ->
      val message: TranscriptionUpdate? = runCatching { service.format.decodeFromString(TranscriptionUpdate.Companion.serializer(), json) }.getOrNull()
      if (message != null) {
        collector.emit(message)
      }
    }
  }
}
