package org.nortador.timers.domain

import kotlin.time.Duration

/**
 * One snapshot of a timer. The business logic replaces the snapshot on every change.
 */
data class ExtendedTimer(
    val id: String,
    val tag: String,
    val style: Style,
    val state: State,
    val visibility: Visibility,
    val expanded: Boolean,
    val initialDuration: Duration,
    val remainingDuration: Duration,
) {
    sealed interface State {
        data object Running : State
        data object Paused : State
        data object Finished : State
    }

    enum class Style {
        Default,
        Focus,
        Snack,
        Bathroom,
    }

    enum class Visibility {
        Visible,
        Hidden,
    }

    /**
     * The remaining time as shown on the timer, rounded up to whole seconds: "04:05", or
     * "1:02:03" from one hour on.
     */
    val remaining: String
        get() {
            // Adding 999 rounds up: 4,001 ms shows 5 s, 4,000 ms shows 4 s; a negative time shows
            // zero. Example: 3,723 s gives "1:02:03".
            val totalSeconds = (remainingDuration.inWholeMilliseconds + 999).coerceAtLeast(0) / 1000
            val hours = totalSeconds / 3600
            val minutes = totalSeconds % 3600 / 60
            val seconds = totalSeconds % 60
            return if (hours > 0) {
                "%d:%02d:%02d".format(hours, minutes, seconds)
            } else {
                "%02d:%02d".format(minutes, seconds)
            }
        }
}
