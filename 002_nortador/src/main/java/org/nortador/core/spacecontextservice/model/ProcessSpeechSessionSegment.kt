/*
 * Defines the serializable message for one segment of a speech audio stream: an action string
 * wrapping Data, whose content is a sealed Payload that is a Start, Frame or End. Each subclass's
 * SerialName is the tag the serializer writes to tell the payload kind apart.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.nortador.core.audio.AudioEncoding

/**
 * Whether the default action is written depends on the encoder; a kotlinx Json instance with
 * encodeDefaults off omits it.
 */
@Serializable
data class ProcessSpeechSessionSegment(
    val data: Data,
    val action: String = "UTT_AUDIO_STREAM",
) {
    @Serializable
    data class Data(
        val clientId: String,
        val streamId: String,
        val index: Int,
        val time: String,
        val content: Payload
    )

    @Serializable
    sealed class Payload

    @Serializable
    @SerialName("START_AUDIO_STREAM")
    data class Start(
        @SerialName("request_id")
        val requestId: String,
        @SerialName("sample_rate")
        val sampleRate: Int,
        @SerialName("language_code")
        val languageTag: String,
        @SerialName("audio_channel_count")
        val channelCount: Int,
        @SerialName("encoding")
        val encoding: AudioEncoding,
        @SerialName("public_key")
        val publicKey: String,
        @SerialName("symmetric_password_enc")
        val symmetricPasswordEncrypted: String,
        @SerialName("is_transcription_session")
        val isTranscriptionSession: Boolean = false,
    ) : Payload()

    @Serializable
    @SerialName("B64_AUDIO_STREAM")
    data class Frame(
        @SerialName("audio_data")
        val audio: String
    ) : Payload()

    /**
     * With no fields, End serializes to its type tag alone.
     */
    @Serializable
    @SerialName("END_AUDIO_STREAM")
    data object End : Payload()
}
