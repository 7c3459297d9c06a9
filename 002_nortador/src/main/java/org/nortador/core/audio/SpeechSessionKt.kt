@file:JvmName("SpeechSessionKt")

package org.nortador.core.audio

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.first

/**
 * Counts the audio as a single channel at sampleRate samples per second and bitDepth bits per
 * sample.
 */
public fun SpeechSession.State.audioDuration(audioFormat: AudioFormat): Duration {
  // This value is bits per millisecond, not bytes: 16000 Hz at 16 bits gives 256.
  val bytesPerMillisecond = audioFormat.sampleRate * audioFormat.bitDepth / 1000
  // Bytes become bits, then milliseconds, truncated: 32000 bytes * 8 / 256 = 1000 ms.
  return ((bytesSent * 8) / bytesPerMillisecond).toDuration(DurationUnit.MILLISECONDS)
}

/** The duration of the transcript result minus the close time, or null if either is missing. */
public val SpeechSession.State.closeToTranscriptTime: Duration?
  get() = closeTime?.let { (result?.getOrNull()?.duration?.minus(it)) }

/** Waits for the session to have a result and returns that state. */
public suspend fun SpeechSession.awaitResult(): SpeechSession.State = state.first { it.hasResult }

public val SpeechSession.isReady: Boolean get() = state.value.isReady()

public val SpeechSession.isOpen: Boolean get() = state.value.isOpen

public val SpeechSession.isClosed: Boolean get() = state.value.isClosed

public val SpeechSession.hasResult: Boolean get() = state.value.hasResult

public val SpeechSession.isTranscript: Boolean get() = state.value.isTranscriptSession
