package org.nortador.desktopapp.storage

import java.io.File
import java.nio.file.Files
import java.util.Locale
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.nortador.desktopapp.service.rcu.FileName
import org.nortador.desktopapp.service.rcu.Firmware
import org.nortador.desktopapp.service.rcu.FirmwareUrl
import org.nortador.desktopapp.service.rcu.FirmwareVersion
import org.nortador.desktopapp.service.rcu.HardwareVersion
import org.nortador.desktopapp.storage.modernimpl.DeviceDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.FirmwareVersionMetaDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.LocaleDaoImpl
import org.nortador.desktopapp.storage.modernimpl.PersistentConfigDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage

/** The preferences file every dao reads and writes (mm-desktop-preferences.json). */
class PreferencesFileStorageTest {
    /**
     * A fresh temporary folder, removed after each test, so tests never see each other's files.
     */
    private val folder: File = Files.createTempDirectory("preferences").toFile()
    private val file = File(folder, PreferencesFileStorage.PREFERENCES_FILE_NAME)

    @AfterTest
    fun cleanUp() {
        folder.deleteRecursively()
    }

    // Unconfined runs each file write at once in the setter, so a test reads what was written.
    private fun storage() = PreferencesFileStorage(folder.path, CoroutineScope(Dispatchers.Unconfined))

    @Test
    fun `values written are read back by the next start`() {
        storage().apply {
            locale = "en-GB"
            persistentConfig = PersistentConfig(ProductType.NEMO)
            ftueData = FtueData(completedOn = 1L, remindOn = null)
            // All three values are flushed to disk before a second storage reads the file.
            waitForSync()
        }
        val reread = storage()
        assertEquals("en-GB", reread.locale)
        assertEquals(PersistentConfig(ProductType.NEMO), reread.persistentConfig)
        assertEquals(FtueData(completedOn = 1L, remindOn = null), reread.ftueData)
        // The product type is stored as lowercase "nemo".
        assertTrue(file.readText().contains("\"nemo\""))
    }

    @Test
    fun `a missing, empty or corrupt file starts from empty preferences`() {
        // No file at all gives empty preferences.
        assertNull(storage().locale)
        file.writeText("")
        assertNull(storage().locale)
        file.writeText("{ not json")
        // Unparsable JSON yields empty values rather than an exception.
        assertNull(storage().persistentConfig)
    }

    @Test
    fun `delete removes only the file`() {
        val storage = storage().apply { locale = "en-US"; waitForSync() }
        // The file goes, but the values in memory stay readable.
        storage.delete()
        assertFalse(file.exists())
        assertEquals("en-US", storage.locale)
    }

    @Test
    fun `daos store their defaults on first read`() {
        val storage = storage()
        val deviceData = DeviceDataDaoModernImpl(storage).get()
        // A second dao reads the same device data, so the generated ids were stored, not made
        // anew.
        assertEquals(deviceData, DeviceDataDaoModernImpl(storage).get())
        // The default Locale.US is stored as "en-US", which the reread below finds.
        assertEquals(Locale.US, LocaleDaoImpl(storage).get())
        assertEquals(DEFAULT_PRODUCT_TYPE, PersistentConfigDaoModernImpl(storage).get().productType)
        storage.waitForSync()

        val reread = storage()
        assertEquals(deviceData, reread.deviceData)
        assertEquals("en-US", reread.locale)
    }

    @Test
    fun `device ids are replaced only by saveDeviceIds`() {
        val dao = DeviceDataDaoModernImpl(storage())
        val first = dao.get()
        // Updating the version keeps the device id.
        dao.updateVersion("2.0.0")
        assertEquals(first.deviceId, dao.get().deviceId)
        // saveDeviceIds replaces both ids and keeps the version set before.
        val saved = dao.saveDeviceIds("device", "alternate")
        assertEquals(DeviceData("device", "alternate", "2.0.0"), saved)
        assertNotEquals(first.deviceId, saved.deviceId)
    }

    @Test
    fun `firmware metadata keeps dongle and remote apart and survives a restart`() {
        val storage = storage()
        val dao = FirmwareVersionMetaDataDaoModernImpl(storage)
        val remote = Firmware(HardwareVersion("2.1"), FirmwareVersion("1.0.0.7"), FileName("rcu.bin"), FirmwareUrl("https://fw.example/rcu.bin"))
        dao.updateRemoteMetadata(remote)
        val stored = dao.get()
        assertEquals(HardwareVersion("2.1"), stored.remoteHardwareVersion)
        assertEquals(FileName("rcu.bin"), stored.remoteFileName)
        // A remote update leaves the dongle fields empty.
        assertNull(stored.dongleHardwareVersion)

        storage.waitForSync()
        assertEquals(stored, FirmwareVersionMetaDataDaoModernImpl(storage()).get())
        // The file stores the remote file name under the key remoteFileName.
        assertTrue(file.readText().contains("\"remoteFileName\":\"rcu.bin\""))
    }
}
