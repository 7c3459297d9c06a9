package org.nortador.desktopapp.storage

interface ShortcutDataDao {
    fun update(newShortcutData: ShortcutData): ShortcutData
    fun get(): ShortcutData
    /**
     * True while the stored shortcuts are still the defaults.
     */
    fun isDefault(): Boolean
}
