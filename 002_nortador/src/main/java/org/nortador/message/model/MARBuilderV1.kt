package org.nortador.message.model

import org.nortador.agent.model.Locator

/**
 * Builds version 1 message addresses, in the form [Locator] parses.
 */
object MARBuilderV1 {
    /**
     * The address of a client as a whole, e.g. "client:abc".
     */
    fun client(clientId: String): String = "${Locator.CLIENT}:$clientId"
}
