package org.nortador.core

/**
 * Not connected and not trying to connect; a single instance, so all Idle states are equal.
 */
public data object Idle : ConnectionState
