/*
 * Carries a locale tag and a time zone ID as plain serializable strings.
 */
package org.nortador.core.spacecontextservice.model

import java.time.ZoneId
import java.util.Locale

import kotlinx.serialization.Serializable

@Serializable
class LocalizationContext(val locale: String, val timezone: String) {

    /**
     * Reads the JVM defaults at call time, giving a BCP 47 tag such as en-US.
     */
    constructor() : this(Locale.getDefault().toLanguageTag(), ZoneId.systemDefault().id)

}
