/*
 * Read-only session metadata: ordinal, audio format, creation time mark and request id.
 */
package org.nortador.core.audio

import kotlin.time.TimeMark

interface SpeechSessionInfo {
    val ordinal: Int

    val audioFormat: AudioFormat

    val createTime: TimeMark

    val requestId: String
}
