package org.nortador.xaudio

/**
 * Plays WAV files on the default audio output.
 */
interface BaseWavPlayer {
    /**
     * Throws [AudioPlayerException] when there is no audio output to play on.
     */
    fun initialize()

    /**
     * Plays the WAV file at [path] and returns when it has finished; throws [AudioPlayerException]
     * when the file cannot be read or played.
     */
    fun play(path: String)
}
