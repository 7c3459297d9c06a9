package org.nortador.desktopapp.storage

import java.util.Locale

interface LocaleDao {
    fun get(): Locale
    /**
     * Returns the locale as it stands after the update.
     */
    fun update(newLocale: Locale): Locale
}
