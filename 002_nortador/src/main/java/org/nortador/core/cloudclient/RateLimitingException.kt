/*
 * Signals that a rate limit was hit, with no further detail.
 */
package org.nortador.core.cloudclient

public class RateLimitingException : Exception() {
    override val message: String = "Rate limit reached"
}
