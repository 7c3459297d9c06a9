package org.nortador.desktopapp.coresdk.usb.hid

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.jetbrains.annotations.VisibleForTesting
import org.nortador.agent.KeyEventAction
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEventDispatcher

/**
 * Handles USB HID vendor events, with a handling of repeated keystrokes,
 * dispatching them to the given [keyEventDispatcher] (key codes in [REPEATABLE_KEYCODES] are repeated while held),
 * and dealing with specific workarounds.
 */
class HidVendorEventsProcessor(
    private val keyEventDispatcher: KeyEventDispatcher,
    private val keystrokeRepeatScope: CoroutineScope = CoroutineScope(Dispatchers.Default),
) {

    private val log = KotlinLogging.logger {}

    private var currentlyPressedKeyCode: KeyCode? = null
    private val keystrokeRepeatJob = AtomicReference<Job?>(null)

    suspend fun onEvent(bytes: ByteArray) {
        // Any new packet stops the auto-repeat of the previously held key first, so a repeat
        // coroutine never outlives the next report, including a release or an unknown code.
        keystrokeRepeatJob.getAndSet(null)?.cancelAndJoin()

        if (bytes.contentEquals(RELEASE)) {
            // workaround: for a footprint = 05 00 00 00 00, we dispatch the key release
            // for the last pressed code since we don't have enough data from the footprint
            // to decide which key was released
            currentlyPressedKeyCode?.let { releasedKeyCode ->
                log.debug { "Released key code: $releasedKeyCode" }
                dispatchKeyEvent(KeyEventAction.Up, releasedKeyCode)

                // Cleared so a repeated RELEASE packet dispatches nothing instead of a second Up.
                currentlyPressedKeyCode = null
            }

            return
        }

        // Checked on the raw bytes because toKeyCode maps both AIR_MOUSE and AIR_MOUSE_OFF to
        // KeyCode.AIRMOUSE, losing the distinction.
        val airMouseOff = bytes.contentEquals(AIR_MOUSE_OFF)
        // Unknown packets are dropped after the repeat job is cancelled, so a held repeatable key
        // stops repeating but gets no Up and stays recorded as pressed.
        val validKeyCode = bytes.toKeyCode() ?: return

        log.debug {
            "Pressed key code: $validKeyCode${if (validKeyCode == KeyCode.AIRMOUSE && airMouseOff) " (off)" else ""} previous: $currentlyPressedKeyCode (releasing previous key code if not null)"
        }

        // if a previous key code was pressed
        currentlyPressedKeyCode?.let { previousKeyCode ->
            // if a workaround is detected and triggered
            if (workaroundDispatchKeyUpEvent(
                    previousKeyCode,
                    validKeyCode,
                    airMouseOff
                )
            ) {
                log.debug {
                    "Airmouse workaround triggered: generated a press and release for the $validKeyCode key, and kept the previous $previousKeyCode key pressed"
                }

                // Returning here leaves currentlyPressedKeyCode as MIC, so the next RELEASE packet
                // releases MIC rather than AIRMOUSE.
                return
            }
        }

        // Recorded before dispatching so a RELEASE always refers to the latest pressed key; a
        // second press without a release first sends Up for the earlier key.
        currentlyPressedKeyCode = validKeyCode

        val repeatable = REPEATABLE_KEYCODES.contains(validKeyCode)

        if (!repeatable) {
            dispatchKeyEvent(KeyEventAction.Down, validKeyCode)
        } else {
            // Repeatable keys get their first Down here too; the launched coroutine only sends
            // the repeated Downs.
            dispatchKeyEvent(KeyEventAction.Down, validKeyCode)
            keystrokeRepeatJob.set(dispatchRepeatingKeyEvent((validKeyCode)))
        }
    }

    /**
     * Dispatches a key-up event for the provided [previousKeyCode], except when the air mouse workaround applies:
     * then a press and a release of [newKeyCode] are dispatched and [previousKeyCode] is kept pressed.
     * Returns whether the workaround was triggered.
     */
    private suspend fun workaroundDispatchKeyUpEvent(
        previousKeyCode: KeyCode,
        newKeyCode: KeyCode,
        airMouseOff: Boolean
    ): Boolean {
        // Specific workaround: when the air mouse "off" code arrives while the MIC key is pressed,
        // no key up event is dispatched for the previous key code
        val activationWorkaroundDetected =
            newKeyCode == KeyCode.AIRMOUSE && previousKeyCode == KeyCode.MIC && airMouseOff

        if (activationWorkaroundDetected) {
            // dispatch a "down" key event for the new key code
            dispatchKeyEvent(KeyEventAction.Down, newKeyCode)
            // and an "up" immediately, since no separate release is expected for it
            dispatchKeyEvent(KeyEventAction.Up, newKeyCode)
        } else { // otherwise we can dispatch normally the key up for the previous key code
            // In the normal path the previous key always gets its Up before the new key's Down, so
            // the dispatcher never sees two keys held at once.
            dispatchKeyEvent(KeyEventAction.Up, previousKeyCode)
        }

        return activationWorkaroundDetected
    }

    /**
     * Starts a coroutine that will dispatch down events, first after [INITIAL_DELAY] and then every [REPEAT_DELAY]
     * Care must be taken to not do more work that might cause remaining events to wait for the end of subsequent packets processing
     */
    private fun dispatchRepeatingKeyEvent(validKeyCode: KeyCode): Job =
        keystrokeRepeatScope.launch {
            // The loop variable shadows the delay function only by name; delay(delay) still calls
            // the suspending function with the current interval.
            var delay = INITIAL_DELAY
            while (true) {
                // With the defaults a held key fires Down at 0 ms, 500 ms, 700 ms, 900 ms and so
                // on, every 200 ms after the first delay.
                delay(delay)
                delay = REPEAT_DELAY
                // Cancellation normally surfaces as an exception from delay; this check also stops
                // the loop if the job is cancelled without delay throwing.
                if (!this.isActive) {
                    break
                }
                dispatchKeyEvent(KeyEventAction.Down, validKeyCode)
            }
        }


    private suspend fun dispatchKeyEvent(keyAction: KeyEventAction, keyCode: KeyCode) {
        keyEventDispatcher.dispatch(KeyEvent(keyAction, keyCode))
    }

    /**
     * Returns null and logs a warning when no table entry matches exactly; packets are compared
     * whole, so all five bytes must match.
     */
    private fun ByteArray.toKeyCode() = when {
        this.contentEquals(MIC) -> KeyCode.MIC
        this.contentEquals(OVERLAY) -> KeyCode.OVERLAY
        this.contentEquals(AIR_MOUSE) -> KeyCode.AIRMOUSE
        this.contentEquals(AIR_MOUSE_OFF) -> KeyCode.AIRMOUSE
        this.contentEquals(DPAD_UP) -> KeyCode.UP
        this.contentEquals(DPAD_DOWN) -> KeyCode.DOWN
        this.contentEquals(DPAD_LEFT) -> KeyCode.LEFT
        this.contentEquals(DPAD_RIGHT) -> KeyCode.RIGHT
        this.contentEquals(BACK) -> KeyCode.BACK
        this.contentEquals(CHAT) -> KeyCode.CHAT
        this.contentEquals(THUMBS_UP) -> KeyCode.THUMBS_UP
        this.contentEquals(THUMBS_DOWN) -> KeyCode.THUMBS_DOWN
        this.contentEquals(CENTER_BUTTON) -> KeyCode.SELECT
        this.contentEquals(VOLUME_UP) -> KeyCode.VOL_PLUS
        this.contentEquals(VOLUME_DOWN) -> KeyCode.VOL_MINUS
        this.contentEquals(BUTTON_1) -> KeyCode.SHORTCUT_1
        this.contentEquals(BUTTON_2) -> KeyCode.SHORTCUT_2
        this.contentEquals(BUTTON_3) -> KeyCode.SHORTCUT_3
        this.contentEquals(BUTTON_4) -> KeyCode.SHORTCUT_4
        this.contentEquals(MISSION_CONTROL) -> KeyCode.MISSION_CONTROL

        else -> {
            log.warn { "Unknown key code: ${this.contentToString()}" }
            null
        }
    }

    companion object {
        /**
         * Only these keys auto-repeat while held; any other key sends one Down when pressed and
         * one Up when released.
         */
        private val REPEATABLE_KEYCODES =
            setOf(
                KeyCode.UP,
                KeyCode.DOWN,
                KeyCode.LEFT,
                KeyCode.RIGHT,
                KeyCode.VOL_PLUS,
                KeyCode.VOL_MINUS,
                KeyCode.CHAT
            )

        /**
         * Every code is a five-byte report starting with 0x05; each key is a single set bit in
         * bytes 2 to 4, and all zero bits means no key is pressed.
         */
        val RELEASE = byteArrayOf(0x05, 0x00, 0x00, 0x00, 0x00) // code to generate a KEY_UP
        val MIC = byteArrayOf(0x05, 0x00, 0x00, 0x00, 0x08)
        val OVERLAY = byteArrayOf(0x05, 0x00, 0x00, 0x00, 0x01)
        val AIR_MOUSE = byteArrayOf(0x05, 0x00, 0x00, 0x00, 0x02)

        // the "off" code maps to the same key code as AIR_MOUSE
        val AIR_MOUSE_OFF = byteArrayOf(0x05, 0x00, 0x00, 0x00, 0x04)
        val DPAD_UP = byteArrayOf(0x05, 0x00, 0x00, 0x00, 0x40.toByte())
        val DPAD_DOWN = byteArrayOf(0x05, 0x00, 0x00, 0x00, 0x80.toByte())
        val DPAD_LEFT = byteArrayOf(0x05.toByte(), 0x00, 0x00, 0x00, 0x10)
        val DPAD_RIGHT = byteArrayOf(0x05.toByte(), 0x00, 0x00, 0x00, 0x20)
        val BACK = byteArrayOf(0x05.toByte(), 0x00, 0x00, 0x02, 0x00)
        val CHAT = byteArrayOf(0x05.toByte(), 0x00, 0x00, 0x10, 0x00)
        val THUMBS_UP = byteArrayOf(0x05.toByte(), 0x00, 0x04, 0x00, 0x00)
        val THUMBS_DOWN = byteArrayOf(0x05.toByte(), 0x00, 0x08, 0x00, 0x00)
        val CENTER_BUTTON = byteArrayOf(0x05.toByte(), 0x00, 0x00, 0x01, 0x0)
        val VOLUME_UP = byteArrayOf(0x05.toByte(), 0x00, 0x01, 0x00, 0x00)
        val VOLUME_DOWN = byteArrayOf(0x05.toByte(), 0x00, 0x02, 0x00, 0x00)
        val BUTTON_1 = byteArrayOf(0x05.toByte(), 0x00, 0x00, 0x04, 0x00)
        val BUTTON_2 = byteArrayOf(0x05.toByte(), 0x00, 0x00, 0x08, 0x00)
        val BUTTON_3 = byteArrayOf(0x05.toByte(), 0x00, 0x00, 0x20, 0x00)
        val BUTTON_4 = byteArrayOf(0x05.toByte(), 0x00, 0x00, 0x40, 0x00)
        val MISSION_CONTROL = byteArrayOf(0x05.toByte(), 0x00, 0x00, 0x80.toByte(), 0x00)

        /**
         * Delays are in milliseconds, as taken by kotlinx.coroutines delay.
         */
        @VisibleForTesting
        const val INITIAL_DELAY = 500L

        @VisibleForTesting
        const val REPEAT_DELAY = 200L
    }
}
