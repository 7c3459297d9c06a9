/*
 * Encrypts and decrypts strings with a single AES key, carrying ciphertext and key as Base64 text.
 * The key is decoded from the string passed in, or freshly generated at 128 bits when none is
 * given. getSerializedSecretKey returns the key's text form so a caller can store it and build a
 * later instance with the same key, which is required to decrypt earlier output.
 */
package org.nortador.desktopapp.storage.encypt

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

@OptIn(ExperimentalEncodingApi::class)
class SimpleEncryption(
    serializedSecretKey: String?
) {
    private val secretKey: SecretKey

    init {
        secretKey = if (serializedSecretKey != null) {
            deserializeSecretKey(serializedSecretKey) ?: generateSecretKey()
        } else {
            generateSecretKey()
        }
    }

    fun getSerializedSecretKey(): String {
        return serializeSecretKey(secretKey)
    }

    fun encrypt(plainText: String): String {
        // The transformation "AES" leaves mode and padding to the provider's default; decrypt uses
        // the same name so both sides match.
        val cipher = Cipher.getInstance("AES")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        // Kotlin's toByteArray and String(bytes) both use UTF-8, so any text round-trips.
        val bytes = plainText.toByteArray()
        val encryptedBytes = cipher.doFinal(bytes)
        return Base64.encode(encryptedBytes)
    }

    fun decrypt(cypherTextBase64: String): String {
        val encryptedBytes = Base64.decode(cypherTextBase64)
        val cipher = Cipher.getInstance("AES")
        cipher.init(Cipher.DECRYPT_MODE, secretKey)
        val decryptedBytes = cipher.doFinal(encryptedBytes)
        return String(decryptedBytes)
    }

    private fun generateSecretKey(): SecretKey {
        val keyGen = KeyGenerator.getInstance("AES")
        // 128 bits gives a 16-byte key, which serializes to 24 Base64 characters.
        keyGen.init(128)
        val key: SecretKey = keyGen.generateKey()
        return key
    }

    private fun serializeSecretKey(secretKey: SecretKey): String {
        return Base64.encode(secretKey.encoded)
    }

    private fun deserializeSecretKey(base64Key: String): SecretKey? {
        val decodedKey = Base64.decode(base64Key)
        return SecretKeySpec(decodedKey, "AES")
    }
}
