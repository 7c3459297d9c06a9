/*
 * IllegalStateException subtype with a default message, so generic IllegalStateException handlers
 * also catch it.
 */
package org.nortador.core.usecase

class EncryptionUnavailableException(
  message: String = "Encryptor not currently available"
) : IllegalStateException(message)
