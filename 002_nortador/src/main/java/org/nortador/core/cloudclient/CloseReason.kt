/*
 * Holds a numeric code paired with a text reason for a close.
 */
package org.nortador.core.cloudclient

public data class CloseReason(
  public val code: Int,
  public val reason: String
)
