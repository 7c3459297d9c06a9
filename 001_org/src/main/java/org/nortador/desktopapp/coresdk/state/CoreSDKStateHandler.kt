package org.nortador.desktopapp.coresdk.state

import mu.KotlinLogging
import org.nortador.desktopapp.coresdk.JWTToken

/**
 * Check if an agent license exists with current token
 */
val String.hasValidLicense: Boolean
    get() {
        // Any failure to parse the token counts as no license instead of throwing to the caller.
        return try {
            val centralStore = JWTToken(this)
            val cognitoClaims = centralStore.cognitoClaims
            (cognitoClaims.size > 1
                    && cognitoClaims.any {
                it.startsWith("https://nortador.org/auth/agents")
            })
        } catch (error: Exception) {
            KotlinLogging.logger {}.error { "Error with the current token ${error.message}" }
            false
        }
    }
