/*
 * Keeps the two most recent final transcripts from the primary client core so that a caller can
 * fetch the text that came before its current request. start launches one collector at a time, and
 * stop cancels it and clears both slots.
 */
package org.nortador.desktopapp.service.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.nortador.core.ClientCore
import org.nortador.core.PrimaryClientCore
import org.nortador.core.finalTranscripts
import org.nortador.core.spacecontextservice.model.PostProcessedTranscript
import org.nortador.desktopapp.service.TranscriptionService

class TranscriptionServiceImpl(
    private val clientCoreItem: Lazy<ClientCore>
) : TranscriptionService {
    internal var _lastTranscript: PostProcessedTranscript? = null
    internal var _previousTranscript: PostProcessedTranscript? = null
    private var transcriptsRetrievalJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.Default)

    override fun start() {
        val clientCore = clientCoreItem.value
        if (clientCore is PrimaryClientCore) {
            // A new collector starts only when none exists or the previous one has completed or
            // been cancelled; repeated start calls are ignored while it runs.
            val canRunCoroutine = transcriptsRetrievalJob?.isCompleted ?: true
            if (canRunCoroutine) {
                transcriptsRetrievalJob = scope.launch {
                    clientCore.transcriptionStream.finalTranscripts().collect { transcript ->
                        val current = _lastTranscript ?: transcript
                        _previousTranscript = current
                        _lastTranscript = transcript
                    }
                }
            }
        }
    }
    override fun stop() {
        transcriptsRetrievalJob?.cancel()
        _previousTranscript = null
        _lastTranscript = null
    }

    override fun getPreviousTranscript(currentRequestId: String): String? {
        val lastTranscript = _lastTranscript ?: return null
        // Example: last has requestId b and previous has a. Asking with b returns the text of a,
        // and asking with c returns the text of b.
        if (currentRequestId != lastTranscript.requestId) return lastTranscript.text

        val previousTranscript = _previousTranscript ?: return null
        if (currentRequestId != previousTranscript.requestId) return previousTranscript.text
        return null
    }
}
