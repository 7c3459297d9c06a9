/*
 * At T0, checks whether a Xodus database directory exists under dataPath. If it does, deletes it
 * and records CRITICALLY_FAILED in the shared migrationResult; otherwise records UNNECESSARY.
 */
package org.nortador.desktopapp.startup.early.impl

import org.nortador.desktopapp.startup.early.StartUpHook
import org.nortador.desktopapp.storage.impl.getXodusDatabaseFile

class PreferencesMigrator(private val dataPath: String) : StartUpHook {

    override fun runStartupHookAtT0() {
        migrationResult = migratePreferences()
    }

    private fun migratePreferences(): MigrationResult {
        if (isMigrated(dataPath)) return MigrationResult.UNNECESSARY
        getXodusDatabaseFile(dataPath).deleteRecursively() // Remove Xodus artifacts if they're there
        return MigrationResult.CRITICALLY_FAILED
    }

    companion object {
        /**
         * This value is shared by all instances and reads UNNECESSARY until T0 runs, so code that
         * reads it must run after runT0.
         */
        var migrationResult: MigrationResult = MigrationResult.UNNECESSARY
        fun isMigrated(dataPath: String): Boolean = !getXodusDatabaseFile(dataPath).isDirectory
    }
}
