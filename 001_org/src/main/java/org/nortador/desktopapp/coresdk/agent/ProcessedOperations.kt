/*
 * Contract for recording completed requests and registering callbacks for them, optionally
 * filtered by agent name.
 */
package org.nortador.desktopapp.coresdk.agent

interface ProcessedOperations {
    suspend fun record(agent: DesktopAppAgent, requestId: String)
    suspend fun listen(callback: (ProcessedOperation) -> Unit)
    suspend fun listen(agentName: String, callback: (ProcessedOperation) -> Unit)
}
