package org.nortador.core.audio

/**
 * Marks the start of a transcript in a speech session.
 */
public data class StartTranscript(private val session: SpeechSessionInfo) : SpeechSessionSegment,
  SpeechSessionInfo by session {
  /**
   * A body property, so it stays 0 and is left out of equals, hashCode and copy.
   */
  override var index: Int = 0
    private set
}
