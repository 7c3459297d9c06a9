package org.nortador.desktopapp.service.localization

import org.nortador.sharedui.regionselection.Region

/**
 * Region may be unset, so region is null until a region is stored.
 */
interface LocalizationInitializeService {
    fun setLocaleForResources()
    fun setRegionAndLocale(newRegion: Region)
    val region: Region?
}
