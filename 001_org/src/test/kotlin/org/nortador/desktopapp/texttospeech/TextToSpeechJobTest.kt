package org.nortador.desktopapp.texttospeech

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.RunningProgram
import org.nortador.desktopapp.VoiceJobs

/**
 * J17: SPEAK from the cloud -> the textToSpeech agent fetches the speech from the TTS stand-in and
 * plays it through Java Sound; INTERRUPT stops it.
 */
class TextToSpeechJobTest {

    @Test
    fun `SPEAK plays the stand-in's speech and INTERRUPT stops it`() {
        VoiceJobs.signedIn()
        // Requests made before this test are skipped by counting them first.
        val before = VoiceJobs.received("tts").size
        // Output is searched only from this mark, so lines from earlier tests cannot match.
        val mark = VoiceJobs.outputMark()
        VoiceJobs.fromCloud(speak("Good morning class, today we learn how rain forms over the ocean and falls on the hills"))
        // Logs show the text lowercased, as does the TTS request checked below.
        VoiceJobs.awaitOutput(mark, "Playable playing ..., text: 'good morning class")
        VoiceJobs.fromCloud(tts("INTERRUPT"))
        VoiceJobs.awaitOutput(mark, "Playable interrupted, text: 'good morning class")
        VoiceJobs.fromCloud(speak("Open your books"))
        VoiceJobs.awaitOutput(mark, "Playable completed, text: 'open your books'")
        // Exactly two requests, one per SPEAK; INTERRUPT fetches nothing.
        val asked = RunningProgram.await { VoiceJobs.received("tts").drop(before).takeIf { it.size == 2 } }!!
        assertEquals(
            listOf("good morning class, today we learn how rain forms over the ocean and falls on the hills", "open your books"),
            asked.map { it.jsonObject["text"]!!.jsonPrimitive.content },
        )
    }

    @Test
    fun `the player ignores empty and repeated text, and interrupt stops what plays`(): Unit = runBlocking {
        val made = mutableListOf<FakePlayable>()
        val player = TextToSpeechPlayerImpl(object : TextToSpeechPlayableFactory {
            override suspend fun get(text: String): TextToSpeechPlayable {
                check(text != "fails") { "no speech" }
                return FakePlayable(text).also { made += it }
            }
        }, CoroutineScope(Dispatchers.Default))

        // Blank text makes no playable.
        player.play("   ")
        player.play("Hello ")
        // The first playable must be playing before the repeat is sent.
        withTimeout(5_000) { while (made.firstOrNull()?.isPlaying != true) delay(10) }
        // After trimming and lowercasing this equals "Hello ", so it is dropped as a repeat.
        player.play("hello")
        // a failing load is logged, not thrown
        player.play("fails")
        Thread.sleep(200)
        // After 200 ms only the first text made a playable.
        assertEquals(listOf("hello"), made.map { it.text })

        player.play("next")
        withTimeout(5_000) { while (made.size < 2 || !made[1].isPlaying) delay(10) }
        // the next playable starts only once the one playing was interrupted
        assertIs<TextToSpeechPlayableState.Interrupted>(made[0].state.value)
        // interrupt stops the playable now playing, the second one.
        player.interrupt()
        assertIs<TextToSpeechPlayableState.Interrupted>(made[1].state.value)
    }

    /**
     * The player is driven with no sound: play and interrupt only move the state.
     */
    private class FakePlayable(override val text: String) : TextToSpeechPlayable {
        private object Ready : TextToSpeechPlayableState.Ready
        private object Playing : TextToSpeechPlayableState.Playing
        private object Interrupted : TextToSpeechPlayableState.Interrupted

        override val state = MutableStateFlow<TextToSpeechPlayableState>(Ready)
        override suspend fun play() { state.value = Playing }
        /**
         * Interrupting something not playing leaves its state alone.
         */
        override suspend fun interrupt() { if (isPlaying) state.value = Interrupted }
    }

    private fun speak(text: String) = tts("SPEAK", """{"text": "$text"}""")

    /**
     * Builds the cloud's agent message. The params field is added only when params are given.
     */
    private fun tts(action: String, params: String? = null) =
        """{"destination": "textToSpeech", "data": {"type": "AGENT_OPERATION", "operation": {"type": "ACTION", "action": "$action"${params?.let { ", \"params\": $it" } ?: ""}}}}"""
}
