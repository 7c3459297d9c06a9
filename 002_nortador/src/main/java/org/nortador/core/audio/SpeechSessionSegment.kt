package org.nortador.core.audio

/** A segment marker belonging to a speech session. */
public sealed interface SpeechSessionSegment : SpeechSessionInfo {
  /** Index of the segment within the session. */
  public val index: Int
}
