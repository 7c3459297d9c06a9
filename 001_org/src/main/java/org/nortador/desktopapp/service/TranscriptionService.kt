/*
 * Starts and stops transcription without suspending, and returns a previous transcript, possibly
 * null, for a given current request id.
 */
package org.nortador.desktopapp.service

interface TranscriptionService {

    fun start()

    fun stop()

    fun getPreviousTranscript(currentRequestId: String): String?
}
