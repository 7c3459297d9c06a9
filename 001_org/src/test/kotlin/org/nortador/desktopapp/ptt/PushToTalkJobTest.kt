package org.nortador.desktopapp.ptt

import kotlin.coroutines.CoroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import com.portaudio.StreamParameters
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.KeyEventAction
import org.nortador.agent.model.Message
import org.nortador.core.Connected
import org.nortador.core.ConnectionState
import org.nortador.core.Idle
import org.nortador.core.PrimaryClientCore
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.core.audio.AudioFormat
import org.nortador.core.audio.SpeechSession
import org.nortador.core.cloudclient.RequestBuilder
import org.nortador.core.render.Render
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.core.spacecontextservice.model.Transcript
import org.nortador.desktopapp.RunningProgram
import org.nortador.desktopapp.VoiceJobs
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.config.remote.RemoteConfigFlags
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.service.FeatureFlagsService
import org.nortador.desktopapp.storage.EncryptedFeatureFlags
import org.nortador.desktopapp.storage.EncryptedFeatureFlagsDao
import org.nortador.desktopapp.view.javafx.adapters.ObserveTranscriptionModeUseCaseImpl

/**
 * J15: MIC held on the remote -> SpeechSessionManager captures the microphone stand-in -> the core
 * streams the encrypted audio to the cloud stand-in -> its transcript shows on the avatar. Without a
 * licence the press is ignored; with the restricted keys let through, a cloud that never answers
 * ends the session with the transcript timeout.
 */
class PushToTalkJobTest {

    @Test
    fun `a held MIC streams the microphone to the cloud and shows the transcript`() {
        VoiceJobs.signedIn()
        // The running program is shared between tests. Counting first lets drop(before) ignore
        // streams from earlier presses.
        val before = VoiceJobs.received("cloudAudio").size

        // the stand-in's token has no licence: the press is ignored
        VoiceJobs.press("MIC")
        // One second each way gives a stream time to arrive if one were sent. The count must not
        // change.
        Thread.sleep(1_000)
        VoiceJobs.release()
        Thread.sleep(1_000)
        assertEquals(before, VoiceJobs.received("cloudAudio").size)

        // The finally block resets the transcript and the key setting so later tests start from
        // the default.
        VoiceJobs.restrictedKeysAllowed(true)
        try {
            VoiceJobs.setTranscript("roll a dice")
            // awaitOutput only matches output written after this mark.
            val mark = VoiceJobs.outputMark()
            VoiceJobs.press("MIC")
            Thread.sleep(2_000)
            VoiceJobs.release()
            val stream = RunningProgram.await { VoiceJobs.received("cloudAudio").drop(before).firstOrNull()?.jsonObject }!!
            assertEquals("roll a dice", stream["transcript"]!!.jsonPrimitive.content)
            assertEquals(16000, stream["sampleRate"]!!.jsonPrimitive.int)
            assertEquals(1, stream["channels"]!!.jsonPrimitive.int)
            // Every frame that reached the cloud was decrypted.
            assertEquals(0, stream["undecryptedFrames"]!!.jsonPrimitive.int)
            // about two seconds of 16-bit samples at 16 kHz
            assertTrue(stream["audioBytes"]!!.jsonPrimitive.long > 50_000, "$stream")
            VoiceJobs.awaitOutput(mark, "Final transcript received", "to AvatarUserTranscript")

            // the cloud never answers: the session fails after the result timeout
            VoiceJobs.setTranscript(null)
            // A fresh mark, so the earlier session's output cannot satisfy the check.
            val silentCloud = VoiceJobs.outputMark()
            VoiceJobs.press("MIC")
            Thread.sleep(1_000)
            VoiceJobs.release()
            VoiceJobs.awaitOutput(silentCloud, "Failed to receive final transcript after 5s")
        } finally {
            VoiceJobs.setTranscript("")
            VoiceJobs.restrictedKeysAllowed(false)
        }
    }

    @Test
    fun `a press streams frames until release, and fails without permission, without a space or on silence`(): Unit = runBlocking {
        // no permission: the session is created and failed, never opened
        with(Press(permission = false)) {
            // Without permission the session is failed before any frame is sent.
            assertIs<MicrophoneUseNotPermittedException>(pressAndRelease().failure)
            assertEquals(0, session.frames)
        }
        // no space in the cloud
        with(Press(connection = Idle)) {
            assertIs<ClientNotConnectedException>(pressAndRelease().failure)
        }
        // speech: frames of 16-bit little-endian samples go to the open session, closed on release
        with(Press(sample = 0x0102)) {
            val session = pressAndRelease()
            assertNull(session.failure)
            // A 300 ms hold has to yield at least 10 frames.
            assertTrue(session.opened && session.closed && session.frames >= 10, "$session")
            assertEquals(listOf<Byte>(2, 1), session.firstFrame!!.take(2))
            assertEquals(16000, session.audioFormat.sampleRate)
            assertEquals("en-US", session.audioFormat.languageTag)
        }
        // nothing but zero samples
        with(Press(sample = 0)) {
            assertIs<SilenceDetectedException>(pressAndRelease().failure)
        }
        // a press too short to judge is not silence
        with(Press(sample = 0, framesAvailable = 5)) {
            assertNull(pressAndRelease().failure)
        }
    }

    @Test
    fun `the RCU filter drops short runs of zeros and keeps long ones`() {
        // With true, runs of one to three zeros are dropped and a run of four is kept. Here 000,
        // 00 and 0 go; 0000 stays.
        val samples = shortArrayOf(5, 0, 0, 0, 7, 0, 0, 0, 0, 9, 0, 0, 1, 0, 2, 3)
        assertEquals(listOf<Short>(5, 7, 0, 0, 0, 0, 9, 1, 2, 3), samples.copyOf().cleanBuffer(true).toList())
        // With false the buffer comes back unchanged.
        assertEquals(samples.toList(), samples.copyOf().cleanBuffer(false).toList())
        // a short run dropped near the end: the compacted samples alone, with no stale tail
        assertEquals(listOf<Short>(1, 2, 3, 4, 5, 6), shortArrayOf(1, 2, 0, 0, 3, 4, 5, 6).cleanBuffer(true).toList())
        // all zeros: one zero sample
        assertEquals(listOf<Short>(0), ShortArray(16).cleanBuffer(true).toList())
    }

    /** One MIC press and release against a SpeechSessionManager with stand-ins for the core and the microphone. */
    private class Press(
        permission: Boolean = true,
        connection: ConnectionState = Connected("space-1"),
        private val sample: Short = 1,
        private val framesAvailable: Int = Int.MAX_VALUE,
    ) {
        /**
         * Every press of this instance reuses one session, so use one Press per scenario.
         */
        val session = FakeSession()
        private val keys = MutableSharedFlow<KeyEvent>()
        private val core = FakeCore(MutableStateFlow(connection), session)
        private val scope = CoroutineScope(Dispatchers.Default)
        private val manager = SpeechSessionManager(
            { core }, keys, MutableStateFlow(LocalizationContext("en-US", "UTC")), FakeAdapter(), MutableStateFlow(false),
            MutableStateFlow(permission), ObserveTranscriptionModeUseCaseImpl(remoteConfig, scope), remoteConfig, scope,
        )

        suspend fun pressAndRelease(): FakeSession {
            // A MutableSharedFlow without replay drops emissions that have no subscriber, so wait
            // until the manager collects the keys.
            withTimeout(5_000) { while (keys.subscriptionCount.value == 0) delay(10) }
            keys.emit(KeyEvent(KeyEventAction.Down, KeyCode.MIC))
            delay(300)
            keys.emit(KeyEvent(KeyEventAction.Up, KeyCode.MIC))
            // The press ends either failed or closed. Waiting for either covers both outcomes.
            withTimeout(5_000) { while (session.failure == null && !session.closed) delay(10) }
            delay(100)
            // Cancelling stops the manager's collection so it cannot react to another scenario.
            manager.cancel()
            return session
        }

        private inner class FakeAdapter : AudioStreamAdapter {
            override val streamParameters: StreamParameters get() = StreamParameters()
            override fun openStream(inputStreamParameters: StreamParameters?, framesPerBuffer: Int, flags: Int): Stream = object : Stream {
                // left counts the frames still available. readAvailable is 0 once the stream is
                // stopped or left reaches 0.
                private var left = framesAvailable
                override var isActive = false
                override val isStopped get() = !isActive
                override val readAvailable get() = if (isActive) minOf(left, framesPerBuffer) else 0
                override fun start() { isActive = true }
                override fun read(buffer: ShortArray, numFrames: Int): Boolean {
                    // Every sample has the same value, so frame contents are predictable.
                    buffer.fill(sample, 0, numFrames)
                    left -= numFrames
                    return true
                }
                override fun stop() { isActive = false }
                override fun close() = Unit
                override fun abort() = Unit
            }
            override fun initialize() = Unit
            override fun terminate() = Unit
        }
    }

    private class FakeSession : SpeechSession {
        var opened = false
        var closed = false
        var frames = 0
        var firstFrame: List<Byte>? = null
        /**
         * Volatile because pressAndRelease polls it while the manager writes it on
         * Dispatchers.Default.
         */
        @Volatile var failure: Throwable? = null
        /**
         * Set by FakeCore.create. Reading audioFormat before create throws.
         */
        lateinit var format: AudioFormat
        override val resultTimeout = SpeechSession.RESULT_TIMEOUT
        override val state = MutableStateFlow(SpeechSession.State())
        override val ordinal = 0
        override val audioFormat: AudioFormat get() = format
        override val createTime = TimeSource.Monotonic.markNow()
        override val requestId = "r1"
        override suspend fun open() { opened = true }
        override suspend fun send(frame: ByteArray) {
            if (firstFrame == null) firstFrame = frame.toList()
            frames++
        }
        override suspend fun close() { closed = true }
        override suspend fun fail(cause: Throwable) { failure = cause }
        override suspend fun transcript() = Unit
        override fun toString() = "opened=$opened closed=$closed frames=$frames failure=$failure"
    }

    private class FakeCore(override val connectionState: StateFlow<ConnectionState>, private val session: FakeSession) : PrimaryClientCore {
        /**
         * Always hands out the same session, recording the format it was asked for.
         */
        override fun create(audioConfig: AudioFormat): SpeechSession = session.also { it.format = audioConfig }
        override val transcriptionStream: SharedFlow<Transcript> = MutableSharedFlow()
        override val clientIdStream: StateFlow<String?> = MutableStateFlow("c1")
        override val deviceId = "d1"
        override val alternateId: String? = null
        override val renderStream: SharedFlow<Render> = MutableSharedFlow()
        override val latestRoutedMessage: SharedFlow<Message?> = MutableSharedFlow()
        /**
         * Throws if touched, so any use of analytics fails the test.
         */
        override val analyticsLogger: AnalyticsLogger get() = error("not used")
        override suspend fun connect(requestBuilder: suspend RequestBuilder.() -> Unit) = Unit
        override suspend fun disconnect() = Unit
        override suspend fun getActionDispatcher(requestId: String): ActionDispatcher? = null
        override suspend fun getActionDispatcherForLocalDevice(requestId: String): ActionDispatcher? = null
        override val coroutineContext: CoroutineContext = Dispatchers.Default
    }

    private companion object {
        /**
         * No remote flags reach the manager: fetch throws and nothing is stored.
         */
        val remoteConfig = RemoteConfig(
            object : FeatureFlagsService {
                override suspend fun fetch(): RemoteConfigFlags = error("offline")
                override fun serialize(remoteConfigFlags: RemoteConfigFlags) = ""
                override fun deserialize(serializedFeatureFlags: String): RemoteConfigFlags = error("none stored")
            },
            object : EncryptedFeatureFlagsDao {
                override fun get(): EncryptedFeatureFlags? = null
                override fun update(encryptedFeatureFlags: EncryptedFeatureFlags) = encryptedFeatureFlags
            },
        )
    }
}
