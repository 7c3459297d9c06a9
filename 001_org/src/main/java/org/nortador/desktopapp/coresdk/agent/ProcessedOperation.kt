/*
 * Pairs the agent that handled a request with that request's id.
 */
package org.nortador.desktopapp.coresdk.agent

data class ProcessedOperation(val agent: DesktopAppAgent, val requestId: String)
