/*
 * Combines client-core and speech-session contracts, adding transcripts.
 */
package org.nortador.core

import kotlinx.coroutines.flow.SharedFlow
import org.nortador.core.audio.SpeechSessionFactory
import org.nortador.core.spacecontextservice.model.Transcript

/**
 * Interface of the primary client core.
 */
interface PrimaryClientCore : ClientCore, SpeechSessionFactory {
    /**
     * Shared so several collectors receive the same transcripts.
     */
    val transcriptionStream: SharedFlow<Transcript>
}
