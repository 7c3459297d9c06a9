/*
 * Immutable pair of boolean visibility flags for the timer, both false by default.
 */
package org.nortador.sharedui.fxviews.models

data class TimerVisibilityState(
    val isTimerVisible: Boolean = false,
    val isTimerVisibleFromToolbar: Boolean = false
)
