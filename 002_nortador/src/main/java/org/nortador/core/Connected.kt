/*
 * A ConnectionState variant that carries a spaceId, which may be null.
 */
package org.nortador.core

public data class Connected(val spaceId: String?) : ConnectionState
