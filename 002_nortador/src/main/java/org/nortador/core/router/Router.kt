/*
 * Declares the suspending entry point through which a message is routed.
 */
package org.nortador.core.router

import org.nortador.agent.model.Message

interface Router {
    suspend fun route(message: Message)
}
