package org.nortador.desktopapp.startup

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.nortador.desktopapp.startup.early.impl.MigrationResult
import org.nortador.desktopapp.startup.early.impl.PreferencesMigrator
import org.nortador.desktopapp.storage.impl.DB_FILE_NAME

/** The start-up step that retires the old Xodus database in favour of the preferences file. */
class PreferencesMigratorTest {
    private val folder: File = Files.createTempDirectory("migration").toFile()

    @AfterTest
    fun cleanUp() {
        folder.deleteRecursively()
        PreferencesMigrator.migrationResult = MigrationResult.UNNECESSARY
    }

    @Test
    fun `without an old database nothing is migrated`() {
        // With no old database the result is UNNECESSARY, and the folder still counts as migrated.
        PreferencesMigrator(folder.path).runStartupHookAtT0()
        assertEquals(MigrationResult.UNNECESSARY, PreferencesMigrator.migrationResult)
        assertTrue(PreferencesMigrator.isMigrated(folder.path))
    }

    @Test
    fun `an old database is removed and reported as critically failed`() {
        val database = File(folder, DB_FILE_NAME).apply { mkdirs() }
        // A file inside the database directory makes it an old database with data in it.
        File(database, "00000000000.xd").writeText("data")
        assertFalse(PreferencesMigrator.isMigrated(folder.path))

        PreferencesMigrator(folder.path).runStartupHookAtT0()

        // The old data is not carried over. It is deleted and the step is reported as
        // CRITICALLY_FAILED.
        assertEquals(MigrationResult.CRITICALLY_FAILED, PreferencesMigrator.migrationResult)
        assertFalse(database.exists())
        assertTrue(PreferencesMigrator.isMigrated(folder.path))
    }
}
