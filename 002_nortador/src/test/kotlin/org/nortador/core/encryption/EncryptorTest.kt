package org.nortador.core.encryption

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.nortador.core.TestKeys

/** The audio encryption: a Fernet key wrapped with the cloud's RSA key (OAEP, SHA-256). */
class EncryptorTest {
    private val encryptor = Encryptor(TestKeys.base64PublicKeyPem)

    @Test
    fun `the private key unwraps the Fernet key that opens the frames`() {
        // publicKey holds the decoded PEM text, not the Base64 it was given.
        assertTrue(encryptor.publicKey.startsWith("-----BEGIN PUBLIC KEY-----"))
        assertEquals("UklGRg==", TestKeys.decrypt(encryptor, encryptor.encrypt("UklGRg==")))
    }

    @Test
    fun `each frame is a fresh token and each encryptor a fresh key`() {
        // Fernet tokens carry a random IV and a timestamp, so the same input gives different
        // tokens.
        assertNotEquals(encryptor.encrypt("same"), encryptor.encrypt("same"))
        val other = Encryptor(TestKeys.base64PublicKeyPem)
        // Each Encryptor makes its own Fernet key.
        assertNotEquals(TestKeys.symmetricKey(encryptor).serialise(), TestKeys.symmetricKey(other).serialise())
    }
}
