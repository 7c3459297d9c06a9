/*
 * Picks a Java Locale from a language code and an optional region.
 */
package org.nortador.desktopapp.service.localization

import java.util.Locale
import org.nortador.sharedui.regionselection.Region

object LocaleFinder {
    fun find(language: String, region: Region?) : Locale {
        return if (language == "es") {
            Locale.forLanguageTag("es-US")
        } else {
            // A null or non-UK region falls back to Locale.US.
            when (region) {
                Region.UK -> Locale.UK
                else -> Locale.US
            }
        }
    }
}
