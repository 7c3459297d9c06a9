/*
 * Throwable that carries a Response along with the cause it overrides.
 */
package org.nortador.core.cloudclient

data class FailureResponse(
    override val cause: Throwable,
    val response: Response,
) : Throwable()
