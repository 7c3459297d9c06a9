/*
 * A segment with no audio payload that exposes its session's metadata through delegation.
 */
package org.nortador.core.audio

data class EndSegment(
    override val index: Int,
    private val session: SpeechSessionInfo,
) : SpeechSessionSegment, SpeechSessionInfo by session
