/*
 * Writes each connection state it is invoked with to the core's debug log.
 */
package org.nortador.core

class ConnectionStateLogger(private val core: BaseClientCore) {
    suspend operator fun invoke(it: ConnectionState) {
        core.log.debug("Connection state: {}", it)
    }
}
