/*
 * Unwraps each transcription update to the transcript in its data field, emitting exactly one
 * transcript per update in upstream order and only while a collector is active.
 */
package org.nortador.core.spacecontextservice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.core.spacecontextservice.model.Transcript
import org.nortador.core.spacecontextservice.model.TranscriptionUpdate

/**
 * Maps each transcription update to the transcript it carries.
 */
class TranscriptFromUpdateFlow(private val upstream: Flow<TranscriptionUpdate>) : Flow<Transcript> {
  public override suspend fun collect(collector: FlowCollector<Transcript>): Unit {
    upstream.collect { value ->
      collector.emit(value.data)
    }
  }
}
