/*
 * Suspending calls that send transcription text and save a transition.
 */
package org.nortador.desktopapp.service

interface TranscriptionModeService {
    suspend fun send(transcriptionText: String)

    suspend fun saveTransition()
}
