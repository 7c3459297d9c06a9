/*
 * Lists the audio encodings that an AudioFormat can name.
 */
package org.nortador.core.audio

enum class AudioEncoding {
    ENCODING_UNSPECIFIED,
    LINEAR16,
    FLAC,
    MULAW,
    AMR,
    AMR_WB,
    OGG_OPUS,
    SPEEX_WITH_HEADER_BYTE,
    WEBM_OPUS,
    UNRECOGNIZED,
}
