/*
 * Tracks whether the browser's WebSocket is connected by writing a flag to a shared state flow. On
 * connect, it also brings the browser up to date in a fixed order: it sends a login or logout
 * action for the current product type, flushes queued messages, and then starts a background
 * config refresh. On disconnect, it only clears the flag.
 */
package org.nortador.desktopapp.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.nortador.desktopapp.coresdk.agent.buildLoginAction
import org.nortador.desktopapp.coresdk.agent.buildLogoutAction
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.http.BrowserConnectionStateUpdater
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

/**
 * Class that tracks the state of the webSocket connection to the browser
 */
class BrowserWebSocketConnectionState(
    private val state: BrowserWebSocketConnectionStateFlow,
    private val observeLoginStateUseCase: ObserveLoginStateUseCase,
    private val productTypeHandler: ProductTypeHandler,
    private val browserAgent: InternalBrowserAgent,
    private val browserApplicationService: BrowserApplicationService,
    private val browserSender: BrowserSender,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
) : BrowserConnectionStateUpdater {

    override suspend fun onConnect() {
        state.update(true)
        val productType = productTypeHandler.productState.value
        // The product type is read once per connection, and the current login check picks whether
        // the browser gets a login or a logout action.
        val action = when (observeLoginStateUseCase.isLoggedIn()) {
            true -> buildLoginAction(productType)
            false -> buildLogoutAction(productType)
        }

        // This runs before the queued messages are flushed, so the auth action is handled first.
        browserAgent.handleInternalAction(action)

        // When the connection to the browser is opened
        // send all messages that have been queued up
        browserSender.sendPendingMessages()

        // Refresh the browser application config
        scope.launch { browserApplicationService.updateBrowserApplicationConfig() }
    }

    /**
     * Not suspending; it only records the disconnect and sends nothing.
     */
    override fun onDisconnect() {
        state.update(false)
    }
}
