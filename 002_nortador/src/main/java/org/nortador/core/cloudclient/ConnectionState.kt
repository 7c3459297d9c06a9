/*
 * Sealed parent of the Idle, Connecting and Connected state interfaces.
 */
package org.nortador.core.cloudclient

sealed interface ConnectionState
