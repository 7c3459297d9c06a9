/*
 * Builds a one-line log label for a message from its operation, request id and destination.
 */
@file:JvmName("RouterImplKt")

package org.nortador.core.router

import org.nortador.agent.model.Message
import org.nortador.agent.model.operation
import org.nortador.agent.model.requestId

val Message.agentOperationDescription: String
    get() =
        "AgentOperation" +
            "(operation=$operation, requestId: $requestId, destination: $destination)"
