// Stand-in support (not a host of the program): the cloud stand-in's audio key pair, made at start,
// and the reading of the core's encrypted audio (org.nortador.core.encryption.Encryptor): the core
// wraps its Fernet key with this RSA public key (OAEP, SHA-256 digest and MGF1 SHA-256, "BC"
// provider) and sends each frame as a Fernet token of the Base64 of the PCM bytes.
package org.nortador.stubs.hosts

import com.macasaet.fernet.Key
import com.macasaet.fernet.StringValidator
import com.macasaet.fernet.Token
import java.io.StringWriter
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Security
import java.security.spec.MGF1ParameterSpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.jcajce.JcaPEMWriter

class CloudAudioKeys {
    init {
        Security.addProvider(BouncyCastleProvider())
    }

    private val keyPair: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    /** What GET_AUDIO_PUBLIC_KEY answers: the Base64 of the PEM text ("BEGIN PUBLIC KEY", SubjectPublicKeyInfo). */
    val publicKeyPayload: String = StringWriter()
        .also { writer -> JcaPEMWriter(writer).use { it.writeObject(keyPair.public) } }
        .toString()
        .let { Base64.getEncoder().encodeToString(it.toByteArray()) }

    /** The Fernet key from START's symmetric_password_enc (Base64 of the RSA-wrapped serialised key). */
    fun unwrapKey(symmetricKeyEncrypted: String): Key {
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING", "BC")
        cipher.init(
            Cipher.DECRYPT_MODE,
            keyPair.private,
            OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT),
        )
        return Key(String(cipher.doFinal(Base64.getDecoder().decode(symmetricKeyEncrypted))))
    }

    /** The PCM bytes of one frame's audio_data. */
    fun decryptFrame(key: Key, audioData: String): ByteArray =
        Base64.getDecoder().decode(Token.fromString(audioData).validateAndDecrypt(key, validator))

    private val validator = object : StringValidator {}
}
