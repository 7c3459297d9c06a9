/*
 * Sets up hybrid encryption. The constructor decodes a Base64 PEM RSA public key and wraps a
 * Fernet symmetric key with RSA-OAEP (SHA-256, MGF1-SHA-256). It exposes the wrapped key as
 * Base64, and encrypt makes Fernet tokens with the same symmetric key. Whoever holds the matching
 * RSA private key can unwrap the symmetric key and then read every token. The companion init
 * registers BouncyCastle when the class is first loaded, so "BC" exists before the cipher is
 * requested.
 */
package org.nortador.core.encryption

import com.macasaet.fernet.Key
import com.macasaet.fernet.Token
import java.io.StringReader
import java.security.PublicKey
import java.security.Security
import java.security.spec.MGF1ParameterSpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter

class Encryptor(
    base64PublicKey: String,
    private val symmetricKey: Key = Key.generateKey()
) {
    companion object {
        // Registers the "BC" provider used by the RSA cipher below
        init {
            Security.addProvider(BouncyCastleProvider())
        }
    }

    val publicKey: String
    val symmetricKeyEncrypted: String

    init {
        // The decoded text must be a PEM block holding a SubjectPublicKeyInfo, or the cast below
        // throws and construction fails.
        publicKey = String(Base64.getDecoder().decode(base64PublicKey))

        val rsaPublicKey: PublicKey = JcaPEMKeyConverter().getPublicKey(
            PEMParser(StringReader(publicKey)).readObject() as SubjectPublicKeyInfo
        )

        val oaepParameterSpec = OAEPParameterSpec(
            "SHA-256",
            "MGF1",
            MGF1ParameterSpec.SHA256,
            PSource.PSpecified.DEFAULT
        )

        val cipher = Cipher.getInstance("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING", "BC")
        cipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey, oaepParameterSpec)

        // Encrypts the bytes of the serialised key string, so decrypting gives back the textual
        // Fernet key.
        symmetricKeyEncrypted = Base64.getEncoder().encodeToString(
            cipher.doFinal(symmetricKey.serialise().toByteArray())
        )
    }

    internal fun encrypt(content: String): String{
        // Each call makes a new token with its own timestamp and random IV.
        return Token.generate(symmetricKey, content).serialise()
    }
}
