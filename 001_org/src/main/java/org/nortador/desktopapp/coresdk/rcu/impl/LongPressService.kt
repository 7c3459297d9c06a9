/*
 * Decides when one held key counts as a long press; the key code itself is never checked. The
 * first Down marks the press start, and a later Down returns true once, when the hold reaches the
 * threshold. Up clears the start mark. shouldIgnoreButtonRelease reports and clears the long-press
 * flag, and until it is called every Down returns false.
 */
package org.nortador.desktopapp.coresdk.rcu.impl

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import mu.KotlinLogging
import org.nortador.agent.KeyEventAction

class LongPressService(
    private val longPressDetectionThreshold: Duration = 1.seconds
) {
    
    private var keyPressTimestamp: TimeSource.Monotonic.ValueTimeMark? = null
    private var longPressDetectedWaitingForButtonRelease: Boolean = false
    private val logger = KotlinLogging.logger {}
    
    fun shouldProcessLongPress(keyAction: KeyEventAction): Boolean {
        return when (keyAction) {
            KeyEventAction.Down -> {
                if (keyPressTimestamp == null) {
                    keyPressTimestamp = TimeSource.Monotonic.markNow()
                }
                val timestamp = keyPressTimestamp!!
                val duration = timestamp.elapsedNow()
                if (longPressDetectedWaitingForButtonRelease) {
                    false
                } else {
                    // With the default 1 s threshold, Downs at 0, 0.5, 1.0 and 1.5 s after the
                    // first give false, false, true, false.
                    val shouldProcess = duration >= longPressDetectionThreshold
                    if (shouldProcess) {
                        longPressDetectedWaitingForButtonRelease = true
                    }
                    shouldProcess
                }
            }
            KeyEventAction.Up -> {
                    keyPressTimestamp = null
                    false
            }
        }
    }
    
    fun shouldIgnoreButtonRelease(): Boolean {
        val shouldIgnoreButtonRelease = longPressDetectedWaitingForButtonRelease
        logger.info { "Resetting long press detection. Ignoring button release: $shouldIgnoreButtonRelease" }
        longPressDetectedWaitingForButtonRelease = false
        return shouldIgnoreButtonRelease
    }
}
