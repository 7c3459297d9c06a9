package org.nortador.dataplatform.encryptor

/**
 * Encrypts the values of an event that are set as encrypted.
 */
interface EventEncryptor {
    /**
     * Called once for each encrypted value. The result replaces that value in encryptedData.
     */
    fun encrypt(value: String): String
}
