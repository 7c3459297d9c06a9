/*
 * Plays a bundled sound effect for timers through a lazily built JavaFX MediaPlayer and mirrors
 * the player's status in a state flow. playTimer and stop each launch a coroutine on the main
 * dispatcher, take a shared mutex, check the player status and act on it. After acting, they
 * suspend until a player callback moves the state to Playing or Ready. Because the lock is held
 * while waiting, overlapping requests run one after another. When the sound finishes, the player
 * stops itself, so the state returns to Ready.
 */
package org.nortador.desktopapp.extendedtimers

import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mu.KotlinLogging
import org.nortador.timers.SoundEffectPlayer

internal class TimerRinger(
    factory: (media: Media) -> MediaPlayer
) : SoundEffectPlayer {

    private sealed interface TimerRingerState {
        interface Ready : TimerRingerState
        interface Playing: TimerRingerState
    }

    private object Ready: TimerRingerState.Ready
    private object Playing: TimerRingerState.Playing

    private val resource = "/timer.wav"
    private val logger = KotlinLogging.logger("TimerRingerImpl")
    private val scope = CoroutineScope(Dispatchers.Main)
    private val state: MutableStateFlow<TimerRingerState> = MutableStateFlow(Ready)
    private val mutex = Mutex()

    /**
     * Created on the first playTimer or stop call, and the !! throws if the resource is missing.
     * These callbacks are the only writers of the state flow.
     */
    private val mediaPlayer: MediaPlayer by lazy {
        val url = javaClass.getResource(resource)!!.toURI().toString()
        val mediaSource = Media(url)
        factory(mediaSource).also { mediaPlayer ->
            mediaPlayer.setOnPlaying {
                update { Playing }
            }
            mediaPlayer.setOnStopped {
                update { Ready }
            }
            // Stop at the end so the player reports the ready state again
            mediaPlayer.setOnEndOfMedia {
                mediaPlayer.stop()
            }
        }
    }

    /**
     * Reports the last state set by a callback, which can lag the player's own status.
     */
    override fun isPlaying(): Boolean {
        return state.value is Playing
    }

    override fun playTimer() {
        scope.launch {
            // The lock is held through awaitPlaying, so a stop issued meanwhile checks the status
            // only after playback has been reported.
            mutex.withLock {
                if (mediaPlayer.status != MediaPlayer.Status.PLAYING) {
                    mediaPlayer.play()
                    awaitPlaying()
                }
            }
        }
    }

    override fun stop() {
        scope.launch {
            mutex.withLock {
                if (mediaPlayer.status == MediaPlayer.Status.PLAYING) {
                    mediaPlayer.stop()
                    awaitReady()
                }
            }
        }
    }

    private fun update(block: (TimerRingerState) -> TimerRingerState) {
        state.updateAndGet { block(it) }.also {
            logger.debug { "Timer ringer state changed: $it" }
        }
    }

    private suspend fun awaitPlaying() {
        state.first { it is TimerRingerState.Playing }
    }

    private suspend fun awaitReady() {
        state.first { it is TimerRingerState.Ready }
    }
}
