/*
 * Supplies synthesized audio bytes for a text, and AudioData wraps them so that printing shows
 * only their size.
 */
package org.nortador.desktopapp.texttospeech

import kotlin.jvm.JvmInline

interface TextToSpeechRepository {

    suspend fun get(text: String): AudioData

    @JvmInline
    value class AudioData(val data: ByteArray) {
        override fun toString() = "AudioData(size=${data.size})"
    }
}
