/*
 * Keeps the selected region in preferences storage. get returns null until update has written one,
 * and update returns the same instance it stored.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.storage.RegionDao
import org.nortador.sharedui.regionselection.Region

class RegionDaoImpl(
    private val preferencesFileStorage: PreferencesFileStorage
) : RegionDao {

    override fun get(): Region? {
        return preferencesFileStorage.region
    }

    override fun update(newRegion: Region): Region {
        return newRegion.apply { preferencesFileStorage.region = newRegion }
    }
}
