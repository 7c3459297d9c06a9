package org.nortador.desktopapp.storage

import org.nortador.sharedui.regionselection.Region

/**
 * Callers must handle a null region before the first choice.
 */
interface RegionDao {
    /**
     * Null until a region has been chosen.
     */
    fun get(): Region?
    fun update(newRegion: Region): Region
}
