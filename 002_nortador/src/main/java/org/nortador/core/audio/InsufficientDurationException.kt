/*
 * Unchecked exception that carries only a message.
 */
package org.nortador.core.audio

class InsufficientDurationException(message: String) : RuntimeException(message)
