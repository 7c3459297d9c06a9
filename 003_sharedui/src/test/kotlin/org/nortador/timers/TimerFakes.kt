package org.nortador.timers

/** The timers' ringer, which counts its rings, and their texts, for the timer tests. */
internal class FakeRinger : SoundEffectPlayer {
    /**
     * Left public so tests can set playing and read rings.
     */
    var playing = false
    var rings = 0
    override fun isPlaying() = playing
    /**
     * Each call counts a ring and marks playing until stop.
     */
    override fun playTimer() { playing = true; rings++ }
    override fun stop() { playing = false }
}

/**
 * Short fixed texts. Tests compare a timer's tag to getFocus's "Focus".
 */
internal object TimerTexts : ResourcesProvider {
    override fun getErrorTooLong() = "too long"
    override fun getErrorMultipleTimers() = "too many"
    override fun getErrorCannotDoThat() = "can't"
    override fun getAlreadyPaused() = "already paused"
    override fun getFocus() = "Focus"
    override fun getSnack() = "Snack"
    override fun getBathroom() = "Bathroom"
    override fun getAlreadyRunning() = "already running"
    override fun getAlreadyHide() = "already hidden"
    override fun getAlreadyShown() = "already shown"
    override fun getMissingDuration() = "how long?"
    override fun getWhichTimer() = "which one?"
}
