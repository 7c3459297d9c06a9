/*
 * Connecting state whose cause stays null unless a Throwable is given.
 */
package org.nortador.core.cloudclient

internal data class ConnectingImpl(
    override val cause: Throwable? = null,
) : Connecting {
    override fun toString(): String = "Connecting(cause=$cause)"
}
