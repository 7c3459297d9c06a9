/*
 * Turns a speech session's final state into one analytics event. A successful result gives an
 * event carrying the encrypted transcript and its timings. A failed result gives an event named
 * after the session class with an Error suffix, carrying the exception's class and message. Both
 * kinds of event go through populate, which adds the modality, a reconstructed start time, the
 * stream open and close offsets and, when audio was sent, the audio size and duration.
 */
package org.nortador.core.analytics

import java.time.Duration
import java.time.Instant
import org.nortador.core.audio.SpeechSession
import org.nortador.core.audio.SpeechSessionImpl
import org.nortador.core.audio.audioDuration
import org.nortador.core.audio.closeToTranscriptTime
import org.nortador.core.audio.isTranscript
import org.nortador.dataplatform.EventBuilder
import org.nortador.dataplatform.ModalityType

class AnalyticsSpeechSessionResultLogger(
    private val analyticsLogger: AnalyticsLogger,
) {

    fun logResult(session: SpeechSessionImpl, state: SpeechSession.State) {
        // A state with no result yet produces no event at all.
        state.result?.let { result ->
            if (result.isSuccess) {
                // Destructures the successful value into the transcript text and the time from
                // session start until that transcript arrived.
                val (transcript, transcriptTime) = result.getOrThrow()
                val eventBuilder = EventBuilder
                    .create(SpeechSession::class.java.simpleName, session.requestId)
                eventBuilder.populate(session, state)

                state.closeToTranscriptTime?.let {
                    eventBuilder.set(
                        "streamCloseToTranscriptReceivedTime",
                        it.inWholeMilliseconds,
                    )
                }
                eventBuilder.set(
                    "startToTranscriptReceivedTime",
                    transcriptTime.inWholeMilliseconds,
                )
                // The mode field is added only for transcript sessions; otherwise the field is
                // absent rather than set to another value.
                if (session.isTranscript) {
                    eventBuilder.set("transcriptSessionMode", "active")
                }
                eventBuilder.setEncrypted("transcript", transcript)
                analyticsLogger.log(eventBuilder)
            } else {
                // A failed Result always holds its exception, so this non-null assertion cannot
                // throw.
                val exception = result.exceptionOrNull()!!
                val errorEventBuilder = EventBuilder.create(
                    "${SpeechSession::class.java.simpleName}.Error", session.requestId
                )
                errorEventBuilder.populate(session, state)
                errorEventBuilder.set(
                    "errorClass",
                    exception.javaClass.simpleName,
                )
                errorEventBuilder.set(
                    "errorMessage",
                    exception.message.orEmpty(),
                )
                analyticsLogger.log(errorEventBuilder)
            }
        }
    }

    private fun EventBuilder.populate(session: SpeechSessionImpl, state: SpeechSession.State) {
        setModalityType(ModalityType.PTT_VOICE)
        // Wall-clock session start, derived from the time elapsed since the session was created
        val startTime = Instant.now()
        val elapsedNow = session.createTime.elapsedNow()
        // Splits the elapsed Kotlin duration into whole seconds plus the nanosecond remainder so
        // it converts to java.time without losing precision; for example, 2.5 s elapsed gives
        // ofSeconds(2, 500000000), and the start time is now minus that.
        val duration = Duration.ofSeconds(elapsedNow.inWholeSeconds, elapsedNow.toComponents { _, nanoseconds -> nanoseconds }.toLong())
        val createTime = startTime.minus(duration)
        set("startTime", createTime.toEpochMilli())

        state.openTime?.let {
            set("startToStreamOpenTime", it.inWholeMilliseconds)
        }

        state.closeTime?.let {
            set("startToStreamCloseTime", it.inWholeMilliseconds)
        }

        // With zero bytes sent, neither audio field is written, so no duration is computed from
        // empty audio.
        if (state.bytesSent > 0) {
            this.set("audioBytesSent", state.bytesSent)
            this.set(
                "audioDuration",
                state.audioDuration(session.audioFormat).inWholeMilliseconds,
            )
        }
    }
}
