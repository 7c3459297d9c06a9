/*
 * Plays sound effects on one background thread, preferring a WAV player that needs bundled
 * resources extracted to a temp directory. Callers hand effects to play(), which replaces anything
 * still waiting, and the thread takes them one at a time. If initialization or an xAudio playback
 * call fails, a flag flips once and every later effect goes to the fallback player.
 */
package org.nortador.desktopapp.sound.sound_effect

import java.nio.file.Files
import java.nio.file.Files.copy
import java.nio.file.Files.exists
import java.nio.file.Paths
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

import kotlin.Lazy
import kotlin.io.path.absolutePathString
import kotlin.time.measureTime

import mu.KotlinLogging

import org.nortador.xaudio.AudioPlayerException
import org.nortador.xaudio.BaseWavPlayer
import org.nortador.xaudio.WavPlayer

/**
 * Both players are lazy, so neither is built until the playback thread first reads it.
 */
class WindowsSoundEffectPlayer(
  private val fallbackSoundEffectPlayer: Lazy<SoundEffectPlayer>,
  private val player: Lazy<BaseWavPlayer> = lazy { WavPlayer() }
): SoundEffectPlayer {
  private val logger = KotlinLogging.logger {}
  
  companion object {
    /**
     * One temp directory is shared by every instance and created when the companion is first
     * loaded.
     */
    private val dir = Files.createTempDirectory("SoundEffects").apply { toFile().deleteOnExit() }
  }
  
  // Extracts the bundled resource to the temp directory once and returns its absolute path
  private fun getPath(soundEffect: SoundEffect): String {
    // Only the file name is kept, so resource "sfx/click.wav" becomes dir/click.wav.
    val path = dir.resolve(Paths.get(soundEffect.resourceName).fileName)
    if (!exists(path)) {
      logger.debug { "Saving $soundEffect to $path" }
      val time = measureTime {
        soundEffect.javaClass.getResourceAsStream("/${soundEffect.resourceName}")
          .use {
            // A missing resource throws IllegalArgumentException here.
            requireNotNull(it) { "Failed to copy resource: ${soundEffect.resourceName}" }
            copy(it, path, REPLACE_EXISTING)
          }
      }
      logger.info { "Saved $soundEffect to $path, in $time" }
    } else {
      logger.debug { "File for $soundEffect already exits: $path" }
    }
    return path.absolutePathString()
  }
  
  private inner class PlaybackThread: Thread("SoundEffectPlayback") {
    private val queue: BlockingQueue<SoundEffect> = LinkedBlockingQueue()
    private var useFallback = false
    
    override fun run() {
      logger.debug { "Initializing..." }
      val initTime = measureTime {
        // Extracting StartChime up front checks that extraction works, and any failure here
        // switches to the fallback for good.
        runCatching {
          player.value.initialize()
          getPath(StartChime)
        }.onFailure { t ->
          useFallback = true
          logger.error(t) { "Error initializing xAudio or extracting sound files, will fallback to Java audio APIs" }
          // Reading value builds the fallback now rather than on the first effect.
          fallbackSoundEffectPlayer.value
        }
      }
      logger.info { "Initialized in $initTime" }
      
      while (!isInterrupted) {
        try {
          val playing = queue.take().also { logger.debug { "Playing $it..." } }
          val playTime = measureTime {
            try {
              if (!useFallback) player.value.play(getPath(playing))
              else fallbackSoundEffectPlayer.value.play(playing)
            } catch (t: AudioPlayerException) {
              logger.error(t) { "Error playing $playing using xAudio, will fallback to Java audio APIs" }
              useFallback = true
              fallbackSoundEffectPlayer.value.play(playing)
            }
          }
          logger.info { "Played $playing in $playTime" }
        } catch (t: InterruptedException) {
          logger.warn(t) { "Interrupted" }
        }
      }
    }
    
    // Drops any pending effects so only the latest one gets played
    fun submit(soundEffect: SoundEffect) {
      // The queue is unbounded, so offer always succeeds; submitting A then B while C plays leaves
      // only B to play after C.
      queue.clear()
      queue.offer(soundEffect)
    }
  }
  
  // Starting at construction lets play() be called at once; the latest effect waits in the queue
  // until initialization ends.
  private val thread: PlaybackThread = PlaybackThread().apply { start() }
  
  override fun play(soundEffect: SoundEffect) = thread.submit(soundEffect)
}
