/*
 * Holds a transcript together with a requestId; data class equality compares both strings.
 */
package org.nortador.sharedui.viewmodels.usecases

data class UserTranscription(val transcript: String, val requestId: String)
