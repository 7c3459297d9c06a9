/*
 * Declares suspending play and interrupt calls, plus a package-level logger used by the
 * repository.
 */
package org.nortador.desktopapp.texttospeech

import mu.KLogger
import mu.KotlinLogging

interface TextToSpeechPlayer {

    suspend fun play(text: String)

    suspend fun interrupt()
}

val logger: KLogger = KotlinLogging.logger {}
