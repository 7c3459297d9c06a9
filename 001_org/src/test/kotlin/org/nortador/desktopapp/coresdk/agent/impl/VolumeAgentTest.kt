package org.nortador.desktopapp.coresdk.agent.impl

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.IntentContext
import org.nortador.agent.IntentImpl
import org.nortador.agent.KeyEventAction
import org.nortador.agent.RecommendationsBuilder
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.KeyboardService
import org.nortador.desktopapp.sound.AudioStreamController
import org.nortador.desktopapp.sound.mute.MuteStreamHelper
import org.nortador.desktopapp.sound.sound_effect.RcuClickChime
import org.nortador.desktopapp.sound.sound_effect.SoundEffect
import org.nortador.desktopapp.sound.sound_effect.SoundEffectPlayer
import org.nortador.desktopapp.sound.volume.VolumeStreamHelper
import org.nortador.native_audio_controller.NativeMuteController
import org.nortador.native_audio_controller.NativeSystemVolumeControllerProvider
import org.nortador.native_audio_controller.NativeVolumeController
import org.nortador.native_audio_controller.isVolumeControllerAvailable

/**
 * VolumeAgent (J22): the volume keys by OS (the system's volume keys, or one step of the native
 * volume with a click on macOS), and the voice actions' notice where no mixer offers a volume.
 */
class VolumeAgentTest {

    /**
     * Mutes, chimes and volume keys go into one list, so their order and absence are checked
     * together.
     */
    private val events = mutableListOf<String>()

    private val nativeVolume = object : NativeVolumeController {
        // Starts at 0.5. One macOS VOL+ step makes it 0.6, so a step is 0.1.
        override var systemVolume = 0.5f
    }
    private val audio = AudioStreamController(
        VolumeStreamHelper(nativeVolume),
        MuteStreamHelper(object : NativeMuteController {
            override fun mute() { events += "mute" }
            override fun unmute() { events += "unmute" }
        }),
    )
    private val sounds = object : SoundEffectPlayer {
        override fun play(soundEffect: SoundEffect) { events += "sound $soundEffect" }
    }
    private val keyboard = object : KeyboardService {
        override suspend fun processStrings(keycombo: Collection<String>) {}
        override suspend fun processCodes(keycombo: Collection<Int>) {}
        override suspend fun takeScreenshot() {}
        override suspend fun missionControl() {}
        override suspend fun lockScreen() {}
        override suspend fun scrollUp() {}
        override suspend fun scrollDown() {}
        override suspend fun volumeUp() { events += "volume key up" }
        override suspend fun volumeDown() { events += "volume key down" }
    }

    private fun agent(os: OS) = VolumeAgent(audio, sounds, keyboard, os)

    /**
     * Down then Up, as a real button press sends them.
     */
    private fun VolumeAgent.click(code: KeyCode) = runBlocking {
        handleKeyEvent(KeyEvent(KeyEventAction.Down, code))
        handleKeyEvent(KeyEvent(KeyEventAction.Up, code))
    }

    @Test
    fun `the volume keys press the system volume keys, on macOS they step the native volume with a click`() {
        val linux = agent(OS.Linux)
        linux.click(KeyCode.VOL_PLUS)
        linux.click(KeyCode.VOL_MINUS)
        assertEquals(listOf("volume key up", "volume key down"), events)
        // On Linux the native volume is left alone; only the system keys are pressed.
        assertEquals(0.5f, nativeVolume.systemVolume)

        events.clear()
        val mac = agent(OS.MacOS)
        mac.click(KeyCode.VOL_PLUS)
        // 0.5f + 0.1f is not exactly 0.6f in float, hence the 0.001 tolerance.
        assertEquals(0.6f, nativeVolume.systemVolume, 0.001f)
        // On macOS no volume key is pressed; the only event is the click chime.
        assertEquals(listOf("sound $RcuClickChime"), events)
    }

    @Test
    fun `voice volume and mute render the blocked notice where no mixer offers an output volume`() {
        // Skipped, not failed, where a mixer is found, because there the intents would not be
        // blocked.
        assumeFalse(NativeSystemVolumeControllerProvider.nativeVolumeController.isVolumeControllerAvailable, "this machine has a mixer")
        val blocked = mutableListOf<String?>()
        val context = object : IntentContext {
            override val requestId = "request-1"
            // Both renderBlocked overloads record just the title, so a notice with recommendations
            // counts as a plain one.
            override suspend fun renderBlocked(title: String?) { blocked += title }
            override suspend fun renderBlocked(title: String, recommendations: suspend RecommendationsBuilder.() -> Unit) { blocked += title }
            // An error is recorded as "error", so it can be told apart from a blocked notice with
            // no title.
            override suspend fun renderError(title: String?) { blocked += "error" }
            override suspend fun get(agentName: String): ActionDispatcher.Agent? = null
        }
        val params = { text: String -> Json.parseToJsonElement(text) as JsonObject }
        runBlocking {
            val agent = agent(OS.Linux)
            agent.handleIntent(IntentImpl("ADJUST_VOLUME", "volume up by two", params("""{"volume_control": "up", "cardinal": 2}""")), context)
            agent.handleIntent(IntentImpl("MUTE", "mute", params("""{"mute_direction": "mute"}""")), context)
            // a MUTE without its direction is blocked before its params are read
            agent.handleIntent(IntentImpl("MUTE", "mute", null), context)
        }
        // Three null titles: each intent was blocked without a title, and none was reported as an
        // error.
        assertEquals(listOf<String?>(null, null, null), blocked)
        // Nothing muted, no chime and no volume key.
        assertEquals(emptyList(), events)
        assertEquals(0.5f, nativeVolume.systemVolume)
    }
}
