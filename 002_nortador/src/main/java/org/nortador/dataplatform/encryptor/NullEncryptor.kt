package org.nortador.dataplatform.encryptor

/**
 * Leaves values as they are, for events that stay on this machine.
 */
class NullEncryptor : EventEncryptor {
    /**
     * With this encryptor, encryptedData holds the values as plain text.
     */
    override fun encrypt(value: String): String = value
}
