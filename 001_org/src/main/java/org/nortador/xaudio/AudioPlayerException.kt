package org.nortador.xaudio

/**
 * Keeps the underlying failure as the cause, so callers can log what the audio system reported.
 */
class AudioPlayerException(message: String, cause: Throwable? = null) : Exception(message, cause)
