package org.nortador.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import org.nortador.core.spacecontextservice.model.PostProcessedTranscript
import org.nortador.core.spacecontextservice.model.Transcript

/**
 * The transcripts in their final form, after the cloud's post-processing; partial and unprocessed
 * final transcripts are dropped.
 */
fun Flow<Transcript>.finalTranscripts(): Flow<PostProcessedTranscript> = filterIsInstance()
