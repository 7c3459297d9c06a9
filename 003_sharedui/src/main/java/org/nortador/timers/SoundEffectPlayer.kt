package org.nortador.timers

/**
 * Plays the ring of a finished timer.
 */
interface SoundEffectPlayer {
    /**
     * Lets a key press or STOP_TIMER silence only a ring that is sounding.
     */
    fun isPlaying(): Boolean
    fun playTimer()
    fun stop()
}
