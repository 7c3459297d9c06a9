package org.nortador.core.cloudclient

/**
 * A single instance, so all Idle states compare equal.
 */
private object IdleImpl : Idle {
    override fun toString(): String = "Idle()"
}
