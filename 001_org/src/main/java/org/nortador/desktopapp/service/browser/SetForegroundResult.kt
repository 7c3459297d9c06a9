/*
 * Outcome of setForeground, serialized with the discriminator value SUCCESS or ERROR, where an
 * error carries a kind string.
 */
package org.nortador.desktopapp.service.browser

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface SetForegroundResult {
    @Serializable
    @SerialName("SUCCESS")
    data object Success: SetForegroundResult

    @Serializable
    @SerialName("ERROR")
    data class Error(val kind: String): SetForegroundResult {
        companion object {
            /**
             * Known values for kind; since kind is a plain String, other values are not rejected.
             */
            const val ERROR_WINDOW_NOT_FOUND = "WINDOW_NOT_FOUND"
            const val ERROR_WINDOW_MATCH_MULTIPLE = "WINDOW_MATCH_MULTIPLE"
            const val ERROR_WINDOW_FOCUS_FAILED = "WINDOW_FOCUS_FAILED"
        }
    }
}
