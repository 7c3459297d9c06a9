/*
 * Plays the four chimes as JavaFX AudioClips built from classpath resources. The start chime loads
 * eagerly in the constructor, and its load time is logged. The other three load lazily on their
 * first play. The url extension finds a resource by name through the class loader and throws
 * IllegalArgumentException when the resource is missing.
 */
package org.nortador.desktopapp.sound.sound_effect

import java.net.URL
import javafx.scene.media.AudioClip
import kotlin.time.TimeSource
import mu.KotlinLogging

internal class DefaultSoundEffectPlayer : SoundEffectPlayer{
    private val logger = KotlinLogging.logger { }

    private val startChime: AudioClip
    private val menuChime by lazy { loadAudioClip(MenuChime) }
    private val rcuClickChime by lazy { loadAudioClip(RcuClickChime) }
    private val errorChime by lazy { loadAudioClip(ErrorChime) }

    init {
        TimeSource.Monotonic.markNow().let { mark ->
            startChime = loadAudioClip(StartChime)
            mark.elapsedNow().let { logger.info { "SoundEffectPlayer initialized in $it" } }
        }
    }

    override fun play(soundEffect: SoundEffect) {
        // This when covers every case of the sealed class, so adding a new SoundEffect subtype
        // requires a new branch here.
        when (soundEffect) {
            ErrorChime -> errorChime
            MenuChime -> menuChime
            RcuClickChime -> rcuClickChime
            StartChime -> startChime
        }.play()
        logger.info { "Played sound effect $soundEffect" }
    }

    private fun loadAudioClip(soundEffect: SoundEffect): AudioClip = AudioClip(soundEffect.url.toExternalForm())
}

val SoundEffect.url: URL get() = requireNotNull(javaClass.classLoader.getResource(resourceName)) { "Resource '$resourceName' not found" }
