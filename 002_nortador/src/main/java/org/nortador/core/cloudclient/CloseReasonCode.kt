/*
 * Named integer constants for a normal close and an abnormal closure.
 */
package org.nortador.core.cloudclient

public object CloseReasonCode {
  public const val NORMAL: Int = 1000
  public const val ABNORMAL_CLOSURE: Int = 1006
}
