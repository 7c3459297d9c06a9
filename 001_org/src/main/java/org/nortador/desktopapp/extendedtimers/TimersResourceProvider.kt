/*
 * Supplies the timers module with its user-facing text. Each method returns a fixed constant from
 * the shared Strings object, covering error messages, replies for a timer already in a given
 * state, theme names and the which-timer prompt.
 */
package org.nortador.desktopapp.extendedtimers

import org.nortador.sharedui.res.Strings
import org.nortador.timers.ResourcesProvider

internal class TimersResourceProvider : ResourcesProvider {
    override fun getErrorTooLong(): String = Strings.EXTENDED_TIMER_DURATION_TOO_LONG
    override fun getErrorMultipleTimers(): String = Strings.EXTENDED_TIMER_MAX_ALREADY_RUNNING
    override fun getErrorCannotDoThat(): String = Strings.EXTENDED_TIMERS_CANT_DO_THAT
    override fun getAlreadyPaused(): String = Strings.EXTENDED_TIMER_ALREADY_PAUSED
    /**
     * These three return the names of timer themes.
     */
    override fun getFocus(): String = Strings.EXTENDED_TIMER_FOCUS_THEME
    override fun getSnack(): String = Strings.EXTENDED_TIMER_SNACK_THEME
    override fun getBathroom(): String = Strings.EXTENDED_TIMER_BATHROOM_THEME
    override fun getAlreadyRunning(): String = Strings.EXTENDED_TIMER_ALREADY_RUNNING
    override fun getAlreadyHide(): String = Strings.EXTENDED_TIMER_ALREADY_HIDE
    override fun getAlreadyShown(): String = Strings.EXTENDED_TIMER_ALREADY_SHOWN
    /**
     * Declared nullable, yet it returns a constant just as the other methods do.
     */
    override fun getMissingDuration(): String? = Strings.EXTENDED_EXTEND_TIMER_DURATION_MISSING
    override fun getWhichTimer(): String = Strings.TIMER_DISAMBIGUATION
}
