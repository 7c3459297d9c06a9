package org.nortador.desktopapp.service.localization

import org.nortador.sharedui.regionselection.Region

/**
 * Region may be unset, so getRegion returns null until a region is stored.
 */
interface LocalizationInitializeService {
    fun setLocaleForResources()
    fun setRegionAndLocale(newRegion: Region)
    fun getRegion(): Region?
}
