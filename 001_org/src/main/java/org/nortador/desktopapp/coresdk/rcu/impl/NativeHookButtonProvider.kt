/*
 * Forwards global keyboard hook callbacks to the app's key dispatcher. register starts a coroutine
 * collecting a callbackFlow and waits until that flow has set pushNativeEvent. Only then does it
 * register the hook and add this object as listener. Press and release callbacks push the raw key
 * code and action into the flow's channel, so mapping and dispatch run on keystrokeProcessorScope.
 * Events mapped to UNDEFINED are dropped; the rest go to processor.
 */
package org.nortador.desktopapp.coresdk.rcu.impl

import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.onClosed
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.channels.onSuccess
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.nortador.agent.KeyEventAction
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEventDispatcher
import org.nortador.desktopapp.coresdk.rcu.KeyStrokeToKeyCodeMapper
import org.nortador.desktopapp.coresdk.rcu.NativeButtonProvider
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase

internal class NativeHookButtonProvider(
    private val mapper: KeyStrokeToKeyCodeMapper,
    private val processor: KeyEventDispatcher,
    private val accessibilityPermissionsRestartReminderUseCase: AccessibilityPermissionsRestartReminderUseCase,
    private val hookRegister: HookRegister = DefaultHookRegister,
    private val keystrokeProcessorScope: CoroutineScope = CoroutineScope(Dispatchers.Default),
) : NativeButtonProvider, NativeKeyListener {

    private val logger = KotlinLogging.logger {}

    override suspend fun register(): Boolean {
        return try {
            initializeNativeEventFlow()
            logger.debug { "Registering native hook" }

            // Allow nativeEventFlow to initialize
            while (!this::pushNativeEvent.isInitialized) {
                // Polls every 20 ms until the collector has run the callbackFlow block; listener
                // callbacks read pushNativeEvent, and reading the lateinit before it is assigned
                // would throw.
                delay(20)
            }

            hookRegister.registerNativeHook()
            logger.debug { "Adding listener" }
            // The listener is added only after pushNativeEvent exists, so every callback has a
            // channel to send into.
            hookRegister.addNativeKeyListener(this)
            // A successful registration reports false to the reminder use case; any Throwable
            // above takes the catch path, which reports true, counts a metric and returns false.
            accessibilityPermissionsRestartReminderUseCase.keyboardHookRegistrationFailed(false)
            true
        } catch (e: Throwable) {
            logger.error("Error registering native hook: ${e.message}", e)
            accessibilityPermissionsRestartReminderUseCase.keyboardHookRegistrationFailed(true)

            Metric.instance().counterIncrement(MetricName.PLATFORM_ERROR_NATIVE_REGISTRATION)

            false
        }
    }

    override fun nativeKeyPressed(nativeEvent: NativeKeyEvent) {
        // Runs on the hook library's callback thread; it only queues the event and does no mapping
        // here.
        pushNativeEvent(NativeKeyStrokeEvent(nativeEvent.keyCode, KeyEventAction.Down))
    }

    override fun nativeKeyReleased(nativeEvent: NativeKeyEvent) {
        pushNativeEvent(NativeKeyStrokeEvent(nativeEvent.keyCode, KeyEventAction.Up))
    }

    /* BEGIN internal keypress buffering */

    private data class NativeKeyStrokeEvent(val keyStroke: Int, val keyAction: KeyEventAction)

    private lateinit var pushNativeEvent: (NativeKeyStrokeEvent) -> Unit

    private val nativeEventFlow = callbackFlow {
        // Assigned each time the flow starts collecting; it sends into this flow's channel.
        pushNativeEvent = { event ->
            trySendBlocking(event)
                .onSuccess {
                    logger.trace { "jnativehook event processed: ${event.keyStroke} & ${event.keyAction}" }
                }
                .onFailure {
                    logger.error(
                        "Error processing jnativehook event ${event.keyStroke} & ${event.keyAction}: ${it?.message}",
                        it
                    )
                }
                .onClosed {
                    logger.error(
                        "jnativehook flow closed unexpectedly when processing event ${event.keyStroke} & ${event.keyAction}: ${it?.message}",
                        it
                    )
                }
        }
        // Keeps the producer open until the collector is cancelled; callbackFlow requires this,
        // otherwise the block finishing would end the flow with an error.
        awaitClose()
    }

    private var nativeEventCollectingJob: Job? = null

    private fun initializeNativeEventFlow() {
        // Collection runs in keystrokeProcessorScope, so events are mapped and dispatched one at a
        // time in arrival order.
        nativeEventCollectingJob = keystrokeProcessorScope.launch {
            nativeEventFlow.collect { event -> processEvent(event) }
        }
    }

    /* END internal keypress buffering */

    private suspend fun processEvent(event: NativeKeyStrokeEvent) {
        try {
            val keyEvent = mapper.map(event.keyStroke, event.keyAction)
            // With NemoNativeHookKeyMapper this drops every key release and every press outside
            // its table.
            if (keyEvent.keyCode == KeyCode.UNDEFINED) {
                // Skip unsupported buttons, this happens when pressing any other key on the keyboard
                return
            }

            processor.dispatch(keyEvent)
        } catch (e: Throwable) {
            // Catching here keeps one failing event from ending the collect loop and with it all
            // later key handling.
            logger.error("Error processing key event: ${e.message}", e)

            Metric.instance().counterIncrement(MetricName.PLATFORM_ERROR_NATIVE_KEY)
        }
    }
}
