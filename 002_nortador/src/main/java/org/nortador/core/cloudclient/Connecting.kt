/*
 * Connection state while connecting, with an optional Throwable as cause.
 */
package org.nortador.core.cloudclient

interface Connecting : ConnectionState {
    val cause: Throwable?
}
