/*
 * Declares suspending lookups that return a nullable ActionDispatcher, each keyed by a requestId
 * string.
 */
package org.nortador.core

import java.util.UUID

import org.nortador.agent.ActionDispatcher

public interface GetActionDispatcher {
    /**
     * The default requestId is a fresh random UUID string, generated again on each call that omits
     * it.
     */
    public suspend fun getActionDispatcher(requestId: String = UUID.randomUUID().toString()): ActionDispatcher?

    public suspend fun getActionDispatcherForLocalDevice(requestId: String = UUID.randomUUID().toString()): ActionDispatcher?
}
