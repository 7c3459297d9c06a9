/*
 * A ConnectionState variant whose optional cause defaults to null when omitted.
 */
package org.nortador.core

public data class Connecting(val cause: Throwable? = null) : ConnectionState
