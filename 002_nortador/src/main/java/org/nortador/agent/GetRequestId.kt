package org.nortador.agent

/**
 * The id of the request the handler is serving.
 */
interface GetRequestId {
    val requestId: String
}
