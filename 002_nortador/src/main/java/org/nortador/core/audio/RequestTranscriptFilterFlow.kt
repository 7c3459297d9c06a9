/*
 * Wraps a transcript flow so each collector receives only transcripts whose requestId equals the
 * session's requestId; all others are silently dropped.
 */
package org.nortador.core.audio

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.core.spacecontextservice.model.Transcript

internal class RequestTranscriptFilterFlow(
    private val flow: Flow<Transcript>,
    private val impl: SpeechSessionImpl
) : Flow<Transcript> {
    override suspend fun collect(collector: FlowCollector<Transcript>) =
        flow.collect(object : FlowCollector<Transcript> {
            override suspend fun emit(value: Transcript) {
                // The session's requestId is read at each emission, not once at collection start.
                if (value.requestId == impl.requestId) collector.emit(value)
            }
        })
}
