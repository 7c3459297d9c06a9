/*
 * Turns a finished speech transcript into one AsrRelayOutput analytics event keyed by the
 * transcript's request id and tagged with the PTT_VOICE modality.
 */
package org.nortador.core.analytics

import org.nortador.core.spacecontextservice.model.Transcript
import org.nortador.dataplatform.EventBuilder
import org.nortador.dataplatform.ModalityType

class AnalyticsAsrOutputLogger(
    override val analyticsLogger: AnalyticsLogger
) : BaseAnalyticsLogger {
    override val eventTypeId: String = "AsrRelayOutput"

    fun log(transcript: Transcript) {
        // The text is added through setEncrypted under finalTranscript rather than as a plain
        // field, then the builder goes to the base log.
        log(
            EventBuilder
                .create(eventTypeId, transcript.requestId)
                .setModalityType(ModalityType.PTT_VOICE)
                .setEncrypted("finalTranscript", transcript.text)
        )
    }
}
