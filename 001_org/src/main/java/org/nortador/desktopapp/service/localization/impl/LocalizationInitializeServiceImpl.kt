/*
 * Stores the chosen region and locale, and applies the stored locale to the shared image and
 * string resources. setRegionAndLocale stores the region first. It then stores the locale that
 * LocaleFinder picks for the current language in that region. Subclasses use the protected DAOs
 * and helper.
 */
package org.nortador.desktopapp.service.localization.impl

import java.util.Locale

import org.nortador.desktopapp.service.localization.LocaleFinder
import org.nortador.desktopapp.service.localization.LocalizationInitializeService
import org.nortador.desktopapp.storage.LocaleDao
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.res.Strings

open class LocalizationInitializeServiceImpl(
    protected val localeDao: LocaleDao,
    protected val regionDao: RegionDao
) : LocalizationInitializeService {

    override val region get() = regionDao.get()

    override fun setRegionAndLocale(newRegion: Region) {
        regionDao.update(newRegion)
        // Only the language of the old locale is kept; LocaleFinder chooses the locale from the
        // new region.
        localeDao.update(LocaleFinder.find(localeDao.get().language, newRegion))
    }

    override fun setLocaleForResources() {
        setLocaleForResources(localeDao.get())
    }

    protected fun setLocaleForResources(locale: Locale) {
        ImageResources.setLocale(locale)
        Strings.setLocale(locale)
    }
}
