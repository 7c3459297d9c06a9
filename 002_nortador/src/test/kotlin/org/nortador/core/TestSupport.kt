package org.nortador.core

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.MGF1ParameterSpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import com.macasaet.fernet.Key
import com.macasaet.fernet.StringValidator
import com.macasaet.fernet.Token
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.core.cloudclient.CloseReason
import org.nortador.core.cloudclient.CloudClient
import org.nortador.core.cloudclient.ConnectedImpl
import org.nortador.core.cloudclient.ConnectionState
import org.nortador.core.cloudclient.RequestBuilder
import org.nortador.core.cloudclient.WebSocketSession
import org.nortador.core.encryption.Encryptor
import org.nortador.core.spacecontextservice.SpaceContextServiceImpl

/** The Json of the core (Nortador's). */
internal val testFormat = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * Parses with the core's settings, so unknown keys in answers are ignored.
 */
internal fun String.toJsonObject(): JsonObject = testFormat.parseToJsonElement(this).jsonObject

/**
 * Null when the object has no action key.
 */
internal val JsonObject.action: String? get() = this["action"]?.jsonPrimitive?.content

/**
 * A cloud connection that stays connected: it records what is sent, fails the first [failSends]
 * sends, answers through [onSend], and takes incoming messages from [incomingMessages].
 */
internal class FakeCloudClient(scope: CoroutineScope) : CloudClient, CoroutineScope by scope {
    val sent = mutableListOf<String>()
    /**
     * Up to 16 messages can wait for a slow collector without the emit suspending. With no
     * collector at all, emitted messages are dropped.
     */
    val incomingMessages = MutableSharedFlow<String>(extraBufferCapacity = 16)
    var failSends = 0
    var onSend: suspend FakeCloudClient.(JsonObject) -> Unit = {}

    /**
     * The state is always connected, so code that waits for a connection goes ahead at once.
     */
    override val connectionState: StateFlow<ConnectionState> = MutableStateFlow(ConnectedImpl(NoSession))
    override val incoming: Flow<String> = incomingMessages

    override suspend fun connect(requestBuilder: suspend RequestBuilder.() -> Unit) {}
    override suspend fun disconnect() {}

    override suspend fun send(content: String) {
        // A failed send throws and is neither recorded nor passed to onSend.
        if (failSends > 0) {
            failSends--
            error("Failed to send, client not connected")
        }
        // The content is recorded before onSend answers, and onSend gets it already parsed.
        sent += content
        onSend(content.toJsonObject())
    }

    /**
     * A placeholder session for the connected state; it sends and receives nothing. 1000 is the
     * WebSocket code for a normal closure.
     */
    private object NoSession : WebSocketSession {
        override val incoming = MutableSharedFlow<String>()
        override suspend fun send(content: String) {}
        override suspend fun awaitClose() = CloseReason(1000, "")
        override fun close() {}
    }
}

/**
 * Tests check that role and alternateId reach the create command as type and deviceId.
 */
internal fun spaceContextService(cloud: CloudClient, clientId: String = "me") = SpaceContextServiceImpl(
    cloudClient = cloud,
    platform = "LINUX",
    role = "PRIMARY",
    alternateId = "USB-0000test",
    name = "Test desk",
    applicationName = "Test app",
    applicationVersion = "1.0.0",
    format = testFormat,
    clientIdStream = MutableStateFlow(clientId),
)

/** An RSA key pair made for the tests, standing in for the cloud's audio key. */
internal object TestKeys {
    // Made once per test run. With OAEP and SHA-256, a 2048-bit key can wrap up to 190 bytes,
    // enough for a 44-character Fernet key.
    val keyPair: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    /** Base64 of the PEM text of the public key, as the cloud hands it out. */
    val base64PublicKeyPem: String = run {
        // MIME encoding breaks the DER key into 64-character lines, as PEM expects.
        val body = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(keyPair.public.encoded)
        val pem = "-----BEGIN PUBLIC KEY-----\n$body\n-----END PUBLIC KEY-----\n"
        // The whole PEM text, markers included, is Base64-encoded again.
        Base64.getEncoder().encodeToString(pem.toByteArray())
    }

    /** The Fernet key of [encryptor], unwrapped with the private key. */
    fun symmetricKey(encryptor: Encryptor): Key {
        // The spec must match the wrapping side, SHA-256 for both the digest and MGF1. This
        // transformation alone uses SHA-1, and decryption would fail.
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            keyPair.private,
            OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT),
        )
        // The unwrapped bytes are the Fernet key in its text form.
        return Key(String(cipher.doFinal(Base64.getDecoder().decode(encryptor.symmetricKeyEncrypted))))
    }

    // Validation checks the token's signature before it decrypts.
    fun decrypt(encryptor: Encryptor, token: String): String =
        Token.fromString(token).validateAndDecrypt(symmetricKey(encryptor), object : StringValidator {})
}
