package org.nortador.timers

/**
 * The localized texts the timers need: the messages shown when a timer request is blocked, and
 * the tags of the themed timer styles.
 */
interface ResourcesProvider {
    fun getErrorTooLong(): String
    fun getErrorMultipleTimers(): String
    fun getErrorCannotDoThat(): String
    fun getAlreadyPaused(): String
    fun getFocus(): String
    fun getSnack(): String
    fun getBathroom(): String
    fun getAlreadyRunning(): String
    fun getAlreadyHide(): String
    fun getAlreadyShown(): String
    /**
     * May return null; the agent then shows the cannot-do-that text instead.
     */
    fun getMissingDuration(): String?
    fun getWhichTimer(): String
}
