/*
 * Saves the selected locale as a language tag string in preferences file storage and reads it
 * back. When nothing is stored, it saves and returns US English.
 */
package org.nortador.desktopapp.storage.modernimpl

import java.util.Locale

import org.nortador.desktopapp.storage.LocaleDao

class LocaleDaoImpl(
    private val preferencesFileStorage: PreferencesFileStorage
) : LocaleDao {
    /**
     * Locale.US is stored as "en-US", and forLanguageTag rebuilds the same locale from that
     * string.
     */
    override fun get(): Locale =
        preferencesFileStorage.locale
            ?.let { localeAsString ->
                Locale.forLanguageTag(localeAsString)
            }
            ?: update(Locale.US)

    override fun update(newLocale: Locale): Locale {
        preferencesFileStorage.locale = newLocale.toLanguageTag()
        return newLocale
    }
}
