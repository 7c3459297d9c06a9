/*
 * Signals that an incoming command cannot be handled, carrying only a message.
 */
package org.nortador.desktopapp.http.commands

class UnableToHandleException(message: String): Exception(message)
