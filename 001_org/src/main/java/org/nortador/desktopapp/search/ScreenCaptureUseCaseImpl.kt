/*
 * Turns a captured screen image into UI events. processScreenCapture reads the file as base64,
 * posts it with the current language tag to the images/describe endpoint on the injected context,
 * and decodes the JSON reply into Response, whose type field picks the success event. Any
 * throwable in that path becomes a ProcessError instead. Every result, including capture errors
 * and cancellation, goes out through one shared flow exposed by getScreenCaptureEvent, and
 * SearchStart is always emitted before any I/O.
 */
package org.nortador.desktopapp.search

import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encodeToString
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.readAsBase64
import org.nortador.sharedui.viewmodels.usecases.ScreenCaptureEvent
import org.nortador.sharedui.viewmodels.usecases.ScreenCaptureUseCase

class ScreenCaptureUseCaseImpl(
    private val nortadorRestServicesClient: NortadorRestServicesClient,
    private val languageTag: () -> String,
    private val coroutineContext: CoroutineContext = Dispatchers.IO,
) : ScreenCaptureUseCase {

    private val logger = KotlinLogging.logger { }
    /**
     * With no replay and no buffer, emit suspends until every current subscriber has received the
     * event, and events emitted while nobody collects are dropped.
     */
    private val _screenCaptureEvent = MutableSharedFlow<ScreenCaptureEvent>()

    override fun getScreenCaptureEvent(): Flow<ScreenCaptureEvent> = _screenCaptureEvent.asSharedFlow()

    override suspend fun processScreenCapture(file: File) {
        try {
            _screenCaptureEvent.emit(ScreenCaptureEvent.SearchStart)
            // The file read and the request run on the injected context, Dispatchers.IO by
            // default. The language tag is read on each call, so a change applies from the next
            // capture.
            val imageBase64Result: Response = withContext(coroutineContext) {
                val imageBase64 = file.readAsBase64()
                val nortadorServicesImageDescribe = Json.encodeToString(Request(imageBase64, languageCode = languageTag()))
                return@withContext nortadorRestServicesClient.makePostRequestRelaxed(
                    "images/describe",
                    nortadorServicesImageDescribe,
                )
            }
            logger.debug { "Screen capture extract image information result: $imageBase64Result" }
            // Response.type defaults to Unknown when the key is missing. A null type emits
            // nothing, so collectors see only SearchStart for that capture.
            when (imageBase64Result.type) {
                Type.Image -> {
                    _screenCaptureEvent.emit(
                        ScreenCaptureEvent.SuccessImage(
                            requestId = ScreenCaptureEvent.nextNotificationId(),
                            description = imageBase64Result.text,
                            url = imageBase64Result.imageUrl,
                        )
                    )
                }

                // Unknown, including any unrecognised type name, is reported like text and uses
                // textSearchUrl rather than imageUrl.
                Type.Text, Type.Unknown -> {
                    _screenCaptureEvent.emit(
                        ScreenCaptureEvent.SuccessText(
                            requestId = ScreenCaptureEvent.nextNotificationId(),
                            description = imageBase64Result.text,
                            transcription = imageBase64Result.transcription,
                            url = imageBase64Result.textSearchUrl,
                        )
                    )
                }

                null -> {}
            }
        } catch (exception: Throwable) {
            // Failures in reading, encoding, the request or decoding all end here. The exception
            // is logged only at debug level, and the user gets a fixed message.
            logger.debug { "Screen capture extract image information error: $exception" }
            _screenCaptureEvent.emit(
                ScreenCaptureEvent.ProcessError(
                    requestId = ScreenCaptureEvent.nextNotificationId(),
                    message = Strings.SCREEN_CAPTURE_PROCESS_MESSAGE,
                )
            )
        }
    }

    /**
     * Emits a CaptureError with a fixed message, which is kept apart from ProcessError for
     * failures after a capture succeeded.
     */
    override suspend fun processScreenCaptureError(throwable: Throwable) {
        _screenCaptureEvent.emit(
            ScreenCaptureEvent.CaptureError(
                requestId = ScreenCaptureEvent.nextNotificationId(),
                message = Strings.SCREEN_CAPTURE_MESSAGE,
            )
        )
    }

    override suspend fun processScreenCaptureCancel() {
        // Suspends until the cancel event is delivered to all collectors. The caller runs on the
        // JavaFX thread, where the collectors run too, so blocking that thread would never deliver it.
        _screenCaptureEvent.emit(ScreenCaptureEvent.SearchCancel)
    }

    /**
     * The serial names make the JSON body keys image_base64 and language_code.
     */
    @Serializable
    private data class Request(
        @SerialName("image_base64")
        val imageBase64: String,
        @SerialName("language_code")
        val languageCode: String,
    )

    /**
     * text and transcription have no defaults, so both keys must be present, though transcription
     * may be null. The URLs default to null.
     */
    @Serializable
    private data class Response(
        val text: String,
        @Serializable(TypeSerializer::class)
        val type: Type? = Type.Unknown,
        val transcription: String?,
        val imageUrl: String? = null,
        val textSearchUrl: String? = null,
    )

    @Serializable
    enum class Type {
        @SerialName("image")
        Image,

        @SerialName("text")
        Text,

        @SerialName("unknown")
        Unknown,
    }

    object TypeSerializer : KSerializer<Type> {

        /**
         * Declared as a plain string primitive, so Type travels as a bare JSON string handled by
         * this serializer.
         */
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("spotlight.type", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: Type) {
            // For example, Text is written as "text", which matches the enum's serial names.
            encoder.encodeString(value.name.lowercase())
        }

        // Unrecognised type names fall back to Unknown
        override fun deserialize(decoder: Decoder): Type {
            val value = decoder.decodeString()
            // Matching ignores case, so "IMAGE" decodes to Image.
            return Type.entries.firstOrNull { it.name.lowercase() == value.lowercase() } ?: Type.Unknown
        }
    }
}
