package org.nortador.core.audio

import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.TimeoutException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.core.FakeCloudClient
import org.nortador.core.TestKeys
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.core.analytics.AnalyticsSpeechSessionResultLogger
import org.nortador.core.encryption.Encryptor
import org.nortador.core.spaceContextService
import org.nortador.core.toJsonObject
import org.nortador.dataplatform.EventBuilder

/** A push-to-talk session: START, audio frames, END, then the final transcript or a timeout. */
class SpeechSessionImplTest {
    /**
     * 16 kHz, 16-bit mono PCM, so one second is 32000 bytes.
     */
    private val audioFormat = AudioFormat(16000, 16, 1, AudioEncoding.LINEAR16, ByteOrder.LITTLE_ENDIAN, "en-US")
    private val encryptor = Encryptor(TestKeys.base64PublicKeyPem)
    private val events = mutableListOf<EventBuilder>()
    private val resultLogger = AnalyticsSpeechSessionResultLogger(object : AnalyticsLogger {
        override fun log(eventBuilder: EventBuilder) {
            events += eventBuilder
        }
    })

    private val JsonObject.content get() = this["data"]!!.jsonObject["content"]!!.jsonObject

    @Test
    fun `streams start, frames and end, and takes the final transcript of its request`() = runTest {
        val cloud = FakeCloudClient(backgroundScope)
        // The encryptor is passed already made, so the frames below can be decrypted with its key.
        val session = SpeechSessionImpl(spaceContextService(cloud), audioFormat, 0, lazyOf(encryptor), resultLogger)
        assertTrue(session.isReady)

        session.open()
        assertTrue(session.isOpen)
        session.send(byteArrayOf(1, 2, 3, 4))
        session.close()
        assertTrue(session.isClosed)

        // Sends go out in order: START, one frame per send call, then END. Their index rises from
        // 0.
        val segments = cloud.sent.map { it.toJsonObject() }
        assertEquals(listOf("START_AUDIO_STREAM", "B64_AUDIO_STREAM", "END_AUDIO_STREAM"), segments.map { it.content["type"]!!.jsonPrimitive.content })
        assertEquals(listOf(0, 1, 2), segments.map { it["data"]!!.jsonObject["index"]!!.jsonPrimitive.int })
        assertEquals(session.requestId, segments[0].content["request_id"]!!.jsonPrimitive.content)
        val audio = TestKeys.decrypt(encryptor, segments[1].content["audio_data"]!!.jsonPrimitive.content)
        // Frames are Base64-encoded before encryption, so decrypting gives Base64 text.
        assertEquals(listOf<Byte>(1, 2, 3, 4), Base64.getDecoder().decode(audio).toList())

        // Lets the session start collecting incoming messages before the emits; the shared flow
        // drops messages that no one collects.
        runCurrent()
        // A message for another request must be ignored even though its type is final.
        cloud.incomingMessages.emit("""{"data":{"type":"POST_PROCESSED","requestId":"another","text":"not mine"}}""")
        cloud.incomingMessages.emit("""{"data":{"type":"ASR_FINAL","requestId":"${session.requestId}","text":"turn on the light"}}""")
        // ASR_FINAL does not end the session. The POST_PROCESSED text for this request is the
        // result.
        cloud.incomingMessages.emit("""{"data":{"type":"POST_PROCESSED","requestId":"${session.requestId}","text":"Turn on the light."}}""")

        assertEquals("Turn on the light.", session.awaitResult().result!!.getOrThrow().value)
        // bytesSent counts raw audio bytes, not their encoded or encrypted length.
        assertEquals(4, session.state.value.bytesSent)
        // Each session logs exactly one analytics event.
        assertEquals("SpeechSession", events.single().eventTypeId)
    }

    @Test
    fun `fails when no final transcript arrives within the result timeout`() = runTest {
        val cloud = FakeCloudClient(backgroundScope)
        val session = SpeechSessionImpl(spaceContextService(cloud), audioFormat, 0, lazyOf(encryptor), resultLogger)
        session.open()
        session.close()

        val failure = session.awaitResult().result!!.exceptionOrNull()
        assertIs<TimeoutException>(failure)
        // The virtual clock shows that the session waited out the full timeout before failing.
        assertTrue(testScheduler.currentTime >= SpeechSession.RESULT_TIMEOUT.inWholeMilliseconds)
        // A failed session logs under its own event type.
        assertEquals("SpeechSession.Error", events.single().eventTypeId)
    }

    @Test
    fun `a session failed before it opens streams nothing`() = runTest {
        val cloud = FakeCloudClient(backgroundScope)
        val session = SpeechSessionImpl(spaceContextService(cloud), audioFormat, 0, lazyOf(encryptor), resultLogger)
        // Failing before open means no START goes out, and the later close sends no END either.
        session.fail(IllegalStateException("not connected"))
        session.close()
        assertIs<IllegalStateException>(session.state.value.result!!.exceptionOrNull())
        assertTrue(cloud.sent.isEmpty())
    }
}
