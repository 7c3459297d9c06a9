package org.nortador.desktopapp.coresdk.agent.impl

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.agent.KeyEventAction
import org.nortador.core.spacecontextservice.model.FinalTranscript
import org.nortador.desktopapp.RunningProgram
import org.nortador.desktopapp.VoiceJobs
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.config.remote.RemoteConfigFlags
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.http.commands.UnableToHandleException
import org.nortador.desktopapp.service.FeatureFlagsService
import org.nortador.desktopapp.service.TranscriptionModeService
import org.nortador.desktopapp.storage.EncryptedFeatureFlags
import org.nortador.desktopapp.storage.EncryptedFeatureFlagsDao
import org.nortador.desktopapp.view.javafx.adapters.ObserveTranscriptionModeUseCaseImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase

/**
 * J18: a long CHAT press turns class notes on; each voice request's transcript then shows as live
 * notes and goes to the session's Classnotes activity at the REST stand-in; another long press
 * turns them off and records the transition.
 */
class TranscriptionModeJobTest {

    @Test
    fun `class notes mode sends each transcript to the session's notes`() {
        VoiceJobs.signedIn()
        // Restricted keys are let through here and switched back off in finally, so later tests on
        // the shared program start without them.
        VoiceJobs.restrictedKeysAllowed(true)
        try {
            var mark = VoiceJobs.outputMark()
            // Holding CHAT for 1.5 s makes it a long press.
            VoiceJobs.longPress("CHAT", 1_500)
            VoiceJobs.awaitOutput(mark, "Transcription mode state changed to: true")

            var firstShown = 0L
            for (text in listOf("photosynthesis makes sugar", "plants need light")) {
                // The 3 s pause means the second transcript shows while the first one's 10 s are
                // still running.
                if (firstShown > 0) Thread.sleep(3_000)
                // This sets the transcript that the next MIC request yields.
                VoiceJobs.setTranscript(text)
                mark = VoiceJobs.outputMark()
                VoiceJobs.press("MIC")
                Thread.sleep(1_500)
                VoiceJobs.release()
                VoiceJobs.awaitOutput(mark, "Final transcript received")
                // This waits until the text is the last note of the active session's Classnotes
                // activity.
                RunningProgram.await { notes().takeIf { it.lastOrNull() == text } } ?: error("not in the notes: $text (${notes()})")
                // each transcript shows by itself as the live notes
                assertEquals(text, VoiceJobs.shownNotes())
                if (firstShown == 0L) firstShown = System.currentTimeMillis()
            }
            // the first transcript's 10 s are over, the second one still shows for its own 10 s
            Thread.sleep(maxOf(0L, firstShown + 10_500 - System.currentTimeMillis()))
            assertEquals("plants need light", VoiceJobs.shownNotes())
            mark = VoiceJobs.outputMark()
            VoiceJobs.longPress("CHAT", 1_500)
            VoiceJobs.awaitOutput(mark, "Transcription mode state changed to: false")
            // If the transition never arrives, the current notes are used so the assertion shows
            // what is there.
            val texts = RunningProgram.await { notes().takeIf { it.lastOrNull() == "TRANSCRIPTION_MODE_TRANSITION" } } ?: notes()
            assertEquals(listOf("photosynthesis makes sugar", "plants need light", "TRANSCRIPTION_MODE_TRANSITION"), texts.takeLast(3))
        } finally {
            // The empty transcript and the restricted-keys setting are reset even if an assertion
            // failed.
            VoiceJobs.setTranscript("")
            VoiceJobs.restrictedKeysAllowed(false)
        }
    }

    @Test
    fun `the agent toggles notes mode on CHAT and sends only non-empty transcripts in notes mode`(): Unit = runBlocking {
        val sent = mutableListOf<String>()
        var transitions = 0
        val service = object : TranscriptionModeService {
            override suspend fun send(transcriptionText: String) {
                // "server down" makes send throw, which the agent must report as an error.
                check(transcriptionText != "server down") { "500" }
                // still sending when the next transcript comes
                if (transcriptionText == "chlorophyll is green") delay(300)
                sent += transcriptionText
            }
            override suspend fun saveTransition() { transitions++ }
        }
        val transcripts = MutableSharedFlow<FinalTranscript>()
        val transcription = object : ObserveUserTranscriptionUseCase {
            override val userTranscription = emptyFlow<org.nortador.sharedui.viewmodels.usecases.UserTranscription>()
            override val finalUnprocessedTranscription = transcripts
        }
        val scope = CoroutineScope(Dispatchers.Default)
        // Nothing is stored and nothing has been fetched yet.
        val remoteConfig = remoteConfig(null)
        val mode = ObserveTranscriptionModeUseCaseImpl(remoteConfig, scope)
        val agent = TranscriptionModeAgent(service, lazyOf(transcription), lazyOf(mode), remoteConfig, scope)

        // no remote config: CHAT long presses are not the agent's
        assertTrue(agent.managedLongPressKeyCodes.isEmpty())
        remoteConfig.fetch()
        // Once fetched with transcription mode on, the agent claims the CHAT long press.
        assertEquals(setOf(KeyCode.CHAT), agent.managedLongPressKeyCodes)
        // A long press of any key other than CHAT is refused.
        assertFailsWith<UnableToHandleException> { agent.handleLongPressEvent(KeyEvent(KeyEventAction.Down, KeyCode.MIC)) }

        // Emitting to a MutableSharedFlow with no subscriber and no replay drops the value. This
        // waits for the agent's collector so r0 is really offered.
        withTimeout(5_000) { while (transcripts.subscriptionCount.value == 0) delay(10) }
        // Notes mode is still off, so this must not be sent; the final sent list checks that.
        transcripts.emit(FinalTranscript("r0", "not in notes mode"))
        // The collector gets 50 ms to subscribe before the long press, so the event it emits is
        // caught.
        val hint = async { agent.getEvents().first() }
        delay(50)
        agent.handleLongPressEvent(KeyEvent(KeyEventAction.Down, KeyCode.CHAT))
        // the notes state is combined with the input state on the use case's scope
        withTimeout(5_000) { while (!mode.isInNotesTranscriptionMode()) delay(10) }
        hint.await()

        // Sending this one is held for 300 ms, and the next arrives meanwhile. The expected order
        // at the end shows they are sent one after another.
        transcripts.emit(FinalTranscript("r1", "chlorophyll is green"))
        transcripts.emit(FinalTranscript("r1b", "leaves are green"))
        val emptyError = async { agent.getErrors().first() }
        delay(50)
        // An empty transcript is not sent and is reported as an error carrying its request id.
        transcripts.emit(FinalTranscript("r2", ""))
        assertEquals("r2", emptyError.await().requestId)
        val sendError = async { agent.getErrors().first() }
        delay(50)
        // A failed send is reported as an error with its request id, and later transcripts are
        // still handled.
        transcripts.emit(FinalTranscript("r3", "server down"))
        assertEquals("r3", sendError.await().requestId)

        // input transcription (dictation into a focused field) takes over from notes
        mode.setInputTranscriptionMode(true)
        assertFalse(mode.isInNotesTranscriptionMode())
        // Input mode has taken over, so this is not sent as a note.
        transcripts.emit(FinalTranscript("r4", "typed into a field"))
        // the agent handles each transcript on its scope: it takes the next one (empty, never sent)
        // only after it has read the mode for r4, so input mode ends after that
        transcripts.emit(FinalTranscript("r5", ""))
        mode.setInputTranscriptionMode(false)

        // The second long press turns notes off and saves exactly one transition.
        agent.handleLongPressEvent(KeyEvent(KeyEventAction.Down, KeyCode.CHAT))
        withTimeout(5_000) { while (mode.isInNotesTranscriptionMode()) delay(10) }
        // This gives any send still in flight time to finish before sent is checked.
        delay(100)
        // Only r1 and r1b are sent. r0 came before notes mode, r2 and r5 are empty, r3 failed and
        // r4 came in input mode.
        assertEquals(listOf("chlorophyll is green", "leaves are green"), sent)
        assertEquals(1, transitions)
    }

    /** The texts of the active session's Classnotes activity at the REST stand-in. */
    private fun notes(): List<String> {
        // The latest active session is used; with none, there are no notes.
        val session = VoiceJobs.control("sessions").jsonArray.map { it.jsonObject }
            .lastOrNull { it["active"]!!.jsonPrimitive.content == "true" } ?: return emptyList()
        val activity = session["activities"]!!.jsonArray.map { it.jsonObject }
            .firstOrNull { it["type"]!!.jsonPrimitive.content == "Classnotes" } ?: return emptyList()
        return activity["content"]!!.jsonObject["transcripts"]!!.jsonArray.map { it.jsonObject["text"]!!.jsonPrimitive.content }
    }

    /**
     * [stored] is what the DAO reports as stored. The fetched flags have only transcription mode
     * and input transcription mode on.
     */
    private fun remoteConfig(stored: EncryptedFeatureFlags?): RemoteConfig {
        val flags = RemoteConfigFlags(
            enableFirmwareUpdate = false, enableAnnotations = false, enableTranscriptionMode = true,
            enableInputTranscriptionMode = true, enableRcuAudioFiltering = false, enableSpotlight = false, enableDice = false,
        )
        return RemoteConfig(
            object : FeatureFlagsService {
                override suspend fun fetch() = flags
                override fun serialize(remoteConfigFlags: RemoteConfigFlags) = "flags"
                // Any stored string deserializes to the same flags.
                override fun deserialize(serializedFeatureFlags: String) = flags
            },
            object : EncryptedFeatureFlagsDao {
                override fun get() = stored
                override fun update(encryptedFeatureFlags: EncryptedFeatureFlags) = encryptedFeatureFlags
            },
        )
    }
}
