/*
 * Supplies two separate streams: UserTranscription values and FinalTranscript values, each a Flow
 * that collectors consume independently.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.Flow
import org.nortador.core.spacecontextservice.model.FinalTranscript

interface ObserveUserTranscriptionUseCase {
    val userTranscription: Flow<UserTranscription>
    val finalUnprocessedTranscription: Flow<FinalTranscript>
}
