package org.nortador.xaudio

import java.io.File
import java.util.concurrent.CountDownLatch
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.LineEvent
import mu.KotlinLogging

/**
 * Plays WAV files through javax.sound.sampled: each file is loaded into a Clip on the default
 * mixer and played to its end.
 */
class WavPlayer : BaseWavPlayer {
    private val logger = KotlinLogging.logger { }

    override fun initialize() {
        // Output counts as present when at least one mixer can give a Clip line; with no mixers at
        // all, initialization fails too.
        val hasOutput = AudioSystem.getMixerInfo().any { info ->
            AudioSystem.getMixer(info).isLineSupported(javax.sound.sampled.Line.Info(Clip::class.java))
        }
        if (!hasOutput) throw AudioPlayerException("No audio output device supports playing clips")
        logger.debug { "Audio output available" }
    }

    override fun play(path: String) {
        try {
            AudioSystem.getAudioInputStream(File(path)).use { stream ->
                AudioSystem.getClip().use { clip ->
                    val stopped = CountDownLatch(1)
                    // The listener is added before open and start, so a STOP from a very short
                    // clip cannot come before it is listening and leave await blocked forever.
                    clip.addLineListener { event ->
                        if (event.type == LineEvent.Type.STOP) stopped.countDown()
                    }
                    clip.open(stream)
                    clip.start()
                    stopped.await()
                }
            }
        } catch (e: InterruptedException) {
            // Rethrown as is, so an interrupt is not reported as a playback failure.
            throw e
        } catch (e: Exception) {
            throw AudioPlayerException("Cannot play $path: ${e.message}", e)
        }
    }
}
