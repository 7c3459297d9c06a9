/*
 * Callback contract with one no-argument method per timer control action.
 */
package org.nortador.sharedui.fxviews.widget

interface TimerListener {
    fun onTimerPlayPauseClicked()
    fun onTimerCompactClicked()
    fun onTimerCloseClicked()
    fun onTimerExpandClicked()
    fun onTimerHideClicked()
}
