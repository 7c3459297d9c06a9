/*
 * Declares suspend calls for sending text to the cloud and handling actions, plus a call that
 * publishes browser context.
 */
package org.nortador.desktopapp.coresdk.agent

import org.nortador.agent.model.Action

interface InternalBrowserAgent{

    suspend fun sendMessageToCloud(message:String)

    suspend fun handleInternalAction(action: Action, forceSend: Boolean = false)

    fun publishContext(deserializedContext: List<BrowserContext>)
}
