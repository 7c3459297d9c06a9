/*
 * An immutable snapshot of one timer's id, time text and paused or finished flags.
 */
package org.nortador.sharedui.fxviews.models

data class TimerViewState(
    val id: String,
    val time: String,
    val isPaused: Boolean,
    val isFinished: Boolean
)
