/*
 * Single shared Idle state, since an object holds no per-instance data.
 */
package org.nortador.core.cloudclient

internal object IdleImpl : Idle {
    override fun toString(): String = "Idle()"
}
