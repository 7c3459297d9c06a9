/*
 * Exposes the client core's transcription stream to shared UI view models as two flows:
 * post-processed finals turned into UserTranscription values, and raw FinalTranscript items. Both
 * exist only when the core is a PrimaryClientCore. Any other core gets empty flows that complete
 * without emitting.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import org.nortador.core.ClientCore
import org.nortador.core.PrimaryClientCore
import org.nortador.core.finalTranscripts
import org.nortador.core.spacecontextservice.model.FinalTranscript
import org.nortador.core.spacecontextservice.model.PostProcessedTranscript
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.UserTranscription

class ObserveUserTranscriptionUseCaseImpl(
    private val clientCore: ClientCore,
) : ObserveUserTranscriptionUseCase {

    override val userTranscription: Flow<UserTranscription>
        get() = if (clientCore is PrimaryClientCore) {
            clientCore.transcriptionStream.finalTranscripts().mapNotNullText()
        } else emptyFlow()

    override val finalUnprocessedTranscription: Flow<FinalTranscript>
        get() = if (clientCore is PrimaryClientCore) {
            clientCore.transcriptionStream.filterIsInstance<FinalTranscript>()
        } else emptyFlow()

}

private fun Flow<PostProcessedTranscript>.mapNotNullText(): Flow<UserTranscription> =
    map {
        UserTranscription(
            transcript = it.text.replaceFirstChar { it.uppercaseChar() },
            requestId = it.requestId
        )
    }
