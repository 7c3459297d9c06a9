/*
 * Wraps encoded audio bytes in a javax.sound Clip and exposes its lifecycle as a StateFlow. The
 * state goes from Ready to Playing, then either to Completed, or through Interrupting to
 * Interrupted. The line's START and STOP events drive these transitions, while play and interrupt
 * only act on the clip and are serialized by a mutex. Since play needs Ready and the clip is
 * closed on stop, each instance plays at most once.
 */
package org.nortador.desktopapp.texttospeech

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.DataLine
import javax.sound.sampled.LineEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class JvmTextToSpeechPlayable(
    override val text: String,
    audioData: ByteArray,
) : TextToSpeechPlayable {

    /**
     * Private singletons implement the shared state interfaces, so only this class can produce
     * these state values.
     */
    private object Ready : TextToSpeechPlayableState.Ready
    private object Playing : TextToSpeechPlayableState.Playing
    private object Interrupting : TextToSpeechPlayableState.Interrupting
    private object Interrupted : TextToSpeechPlayableState.Interrupted
    private object Completed : TextToSpeechPlayableState.Completed

    private val mutex = Mutex()
    private val _state = MutableStateFlow<TextToSpeechPlayableState>(Ready)
    override val state = _state.asStateFlow()
    private val clip: Clip

    init {
        // Throws during construction if the JVM audio system does not recognize the byte format.
        val audioInputStream = AudioSystem.getAudioInputStream(audioData.inputStream())
        val dataLineInfo = DataLine.Info(Clip::class.java, audioInputStream.format)
        // Picks the first mixer that supports a Clip in this format. If none does, construction
        // fails with IllegalStateException.
        val mixerInfo = AudioSystem.getMixerInfo().firstOrNull {
            AudioSystem.getMixer(it).isLineSupported(dataLineInfo)
        } ?: error("Mixer not found")
        clip = AudioSystem.getClip(mixerInfo).apply {
            open(audioInputStream)
            addLineListener { event ->
                logger.trace { "Playable line event: ${event.type}" }
                when (event.type) {
                    LineEvent.Type.START -> update { Playing }
                    LineEvent.Type.STOP -> {
                        // STOP fires both at natural end and after clip.stop(). Because interrupt
                        // sets Interrupting first, this branch can tell the two cases apart.
                        update { if (it is Interrupting) Interrupted else Completed }
                        // Releases the line, which is why the playable cannot be started again.
                        close()
                    }
                    else -> {}
                }
            }
        }
        logger.debug { "Playable created, text: '$text'" }
    }

    private fun update(block: (TextToSpeechPlayableState) -> TextToSpeechPlayableState) {
        // updateAndGet applies block atomically, so the listener thread and the coroutines calling
        // interrupt cannot overwrite each other's transition.
        val nextValue = _state.updateAndGet(block)
        when(nextValue) {
            is TextToSpeechPlayableState.Ready -> logger.debug { "Playable created, text: '$text'" }
            is TextToSpeechPlayableState.Playing -> logger.debug { "Playable playing ..., text: '$text'" }
            is TextToSpeechPlayableState.Interrupting -> logger.debug { "Playable interrupting ..., text: '$text'" }
            is TextToSpeechPlayableState.Interrupted -> logger.debug { "Playable interrupted, text: '$text'" }
            is TextToSpeechPlayableState.Completed -> logger.debug { "Playable completed, text: '$text'" }
        }
    }

    override suspend fun play(): Unit = mutex.withLock {
        if (isReady) {
            clip.start()
            // Waits for the START event while still holding the mutex. An interrupt called
            // meanwhile therefore waits, then finds Playing.
            awaitPlaying()
        } else logger.debug { "Won't play, not in Ready state" }
    }

    override suspend fun interrupt() = mutex.withLock {
        if (!isPlaying) {
            logger.debug { "Won't interrupt, not in Playing state" }
            return@withLock
        }
        // Set before stop so that the STOP listener maps the result to Interrupted rather than
        // Completed.
        update { Interrupting }
        clip.stop()
    }

}
