/*
 * Adds input helpers for JavaFX nodes and a retry runner on the main dispatcher. Focus changes
 * become a cold flow whose listener lives only while it is collected. Click handling treats
 * primary or middle mouse clicks and Enter or Space key releases as one action, throttled by a
 * timestamp that both handlers share. A failing UI block can be run again after a delay for as
 * long as a caller-supplied handler accepts the exception.
 */
package org.nortador.sharedui.utils

import javafx.beans.value.ChangeListener
import javafx.scene.Node
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch

private val supportedKeys = listOf(KeyCode.ENTER, KeyCode.SPACE)

val Node.focusFlow: Flow<Boolean>
    get() = callbackFlow {
        // Only changes are emitted, so a collector does not receive the focus state it started
        // with.
        val changeListener = ChangeListener<Boolean> { _, _, newValue ->
            trySend(newValue)
        }

        focusedProperty().addListener(changeListener)

        awaitClose {
            focusedProperty().removeListener(changeListener)
        }
    }

fun Node.onClick(block: () -> Unit) {
    // Both handlers below read and write this, so a key release within 400 ms of a click is
    // dropped too; each onClick call gets its own counter.
    var lastClickTime = 0L
    // 400 ms: the second click of a double click is dropped.
    val throttleDelayInNanos = 400_000_000L

    addEventHandler(MouseEvent.MOUSE_CLICKED) { event ->
        if (event.button == MouseButton.PRIMARY || event.button == MouseButton.MIDDLE) {
            val clickTime = System.nanoTime()
            // The timestamp is updated only when the block runs, so dropped events do not extend
            // the window.
            if (clickTime - lastClickTime >= throttleDelayInNanos) {
                block()
                event.consume()
                lastClickTime = clickTime
            } else {
                // Throttled events are still consumed, so they do not reach parent handlers.
                event.consume()
            }
        }
    }

    addEventHandler(KeyEvent.KEY_RELEASED) { event ->
        if (supportedKeys.contains(event.code)) {
            val clickTime = System.nanoTime()
            if (clickTime - lastClickTime >= throttleDelayInNanos) {
                block()
                event.consume()
                lastClickTime = clickTime
            } else {
                event.consume()
            }
        }
    }
}

fun Node.onEscapeClick(block: () -> Unit) {
    addEventHandler(KeyEvent.KEY_RELEASED) {
        if (it.code == KeyCode.ESCAPE) {
            block()
            it.consume()
        }
    }
}

fun runUiRetrying(
    retries: Int, delay: Long, exceptionHandler: (notCaughtException: Throwable) -> Boolean, block: () -> Unit
) {
    // With retries = 2 and every failure accepted, the block runs three times, pending going 1, 0,
    // -1; the delay comes before the count check, and after the last failure the loop ends without
    // rethrowing.
    CoroutineScope(Dispatchers.Main.immediate).launch {
        // Runs the block once, then up to `retries` more times while the handler accepts the failure
        var pendingAttempts = retries
        while (true) {
            try {
                block()
                break
            }
            catch (ex: Throwable) {
                if (exceptionHandler(ex)) {
                    delay(delay)
                    if (--pendingAttempts < 0)
                        break
                }
                else
                    throw ex
            }
        }
    }
}
