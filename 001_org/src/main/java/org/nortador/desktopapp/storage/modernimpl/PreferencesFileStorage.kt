/*
 * Keeps the app's preferences in memory and mirrors them to one JSON file in the given directory.
 * The constructor reads the file once, and any read or parse failure starts every field as null.
 * Each property setter takes a lock on the instance, builds a changed copy of Preferences and
 * passes it to serialize. serialize swaps in the copy and launches a full-file write on the
 * serialization scope. With the default single-thread executor, those writes run one after
 * another. Getters read the in-memory copy without locking.
 */
package org.nortador.desktopapp.storage.modernimpl

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream
import org.jetbrains.annotations.VisibleForTesting
import org.nortador.desktopapp.storage.ApplicationVersionMetaData
import org.nortador.desktopapp.storage.BrowserApplicationConfig
import org.nortador.desktopapp.storage.DeviceData
import org.nortador.desktopapp.storage.EncryptedFeatureFlags
import org.nortador.desktopapp.storage.FirmwareVersionMetaData
import org.nortador.desktopapp.storage.FtueData
import org.nortador.desktopapp.storage.PersistentConfig
import org.nortador.desktopapp.storage.ShortcutData
import org.nortador.desktopapp.storage.TokenCachedData
import org.nortador.desktopapp.storage.UsageRecommendationData
import org.nortador.sharedui.regionselection.Region

/**
 * path is the directory that holds the file. The default scope creates its own single-thread
 * executor for this instance.
 */
class PreferencesFileStorage(path: String, private val serializationScope: CoroutineScope = CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher()) ) {

    companion object {
        const val PREFERENCES_FILE_NAME = "mm-desktop-preferences.json"
    }

    /**
     * Every field defaults to null, so a file that lacks some keys still decodes.
     * encryptedFeatureFlags is read and written under the JSON key "ff".
     */
    @Serializable
    data class Preferences(
        val region: Region? = null,
        val locale: String? = null,
        val applicationVersionMetaData: ApplicationVersionMetaData? = null,
        val firmwareVersionMetaData: FirmwareVersionMetaData? = null,
        val browserApplicationConfig: BrowserApplicationConfig? = null,
        val tokenCachedData: TokenCachedData? = null,
        val deviceData: DeviceData? = null,
        val ftueData: FtueData? = null,
        val persistentConfig: PersistentConfig? = null,
        val shortcutData: ShortcutData? = null,
        val usageRecommendationData: UsageRecommendationData? = null,
        @SerialName("ff")
        val encryptedFeatureFlags: EncryptedFeatureFlags? = null,
    )

    private val preferencesFile = File(path, PREFERENCES_FILE_NAME)
    /**
     * Unknown keys in the file are skipped instead of failing the decode.
     */
    private val jsonEncoder = Json { ignoreUnknownKeys = true }
    /**
     * Always replaced by a new copy and never changed in place.
     */
    private var preferences : Preferences
    /**
     * Most recently launched write. The write clears it to null once it finishes.
     */
    private var latestJob : Job? = null

    init {
        preferences =
            try {
                // use closes the stream even when decoding throws.
                FileInputStream(preferencesFile).use { jsonEncoder.decodeFromStream<Preferences>(it) }
            } catch (e: FileNotFoundException) {
                Preferences()
            } catch (e: SecurityException) {
                Preferences()
            } catch (e: Exception) {
                // Unreadable or corrupt file: start from empty preferences
                Preferences()
            }
    }

    /**
     * Removes only the file. The in-memory values stay, and the next setter recreates the file.
     */
    fun delete() {
        preferencesFile.delete()
    }

    /**
     * Setters call this only while holding the lock on this. The field is set before launching,
     * and the coroutine reads the field rather than value. So if region and then locale are set
     * quickly, the first write may already contain both changes.
     */
    private fun serialize(value: Preferences) {
        preferences = value
        latestJob = serializationScope.launch {
            try {
                // Each write truncates the file and rewrites the whole JSON. A failed write is
                // swallowed, which leaves memory updated and the file stale or partial.
                FileOutputStream(preferencesFile).use {
                    jsonEncoder.encodeToStream(preferences, it)
                    it.flush()
                }
            } catch (_: Exception) {
            }
            // Lets waitForSync return at once when nothing is pending.
            latestJob = null
        }
    }

    @VisibleForTesting
    fun waitForSync() {
        // Blocks the calling thread until the job seen at this moment completes. runCatching drops
        // any failure from join.
        runBlocking {
            runCatching {
                latestJob?.join()
            }
        }
    }

    var region: Region?
        get() = preferences.region
        set(value) {
            // The lock makes copy-and-serialize one step. Without it, two setters could each copy
            // the same old snapshot, and one change would be lost.
            synchronized(this) {
                serialize(preferences.copy(region = value))
            }
        }

    var locale: String?
        get() = preferences.locale
        set(value) {
            synchronized(this) {
                serialize(preferences.copy(locale = value))
            }
        }

    var applicationVersionMetaData: ApplicationVersionMetaData?
        get() = preferences.applicationVersionMetaData
        set(value) {
            synchronized(this) {
                serialize(preferences.copy(applicationVersionMetaData = value))
            }
        }

    var firmwareVersionMetaData: FirmwareVersionMetaData?
        get() = preferences.firmwareVersionMetaData
        set(value) {
            synchronized(this) {
                serialize(preferences.copy(firmwareVersionMetaData = value))
            }
        }

    var browserApplicationConfig: BrowserApplicationConfig?
        get() = preferences.browserApplicationConfig
        set(value) {
            synchronized(this) {
                serialize(preferences.copy(browserApplicationConfig = value))
            }
        }

    var tokenCachedData: TokenCachedData?
        get() = preferences.tokenCachedData
        set(value) {
            synchronized(this) {
                serialize(preferences.copy(tokenCachedData = value))
            }
        }

    var deviceData: DeviceData?
        get() = preferences.deviceData
        set(value) {
            synchronized(this) {
                serialize(preferences.copy(deviceData = value))
            }
        }

    var ftueData: FtueData?
        get() = preferences.ftueData
        set(value) {
            synchronized(this) {
                serialize(preferences.copy(ftueData = value))
            }
        }

    var persistentConfig: PersistentConfig?
        get() = preferences.persistentConfig
        set(value) {
            synchronized(this) {
                serialize(preferences.copy(persistentConfig = value))
            }
        }

    var shortcutData: ShortcutData?
        get() = preferences.shortcutData
        set(value) {
            synchronized(this) {
                serialize(preferences.copy(shortcutData = value))
            }
        }

    var usageRecommendationData: UsageRecommendationData?
        get() = preferences.usageRecommendationData
        set(value) {
            synchronized(this) {
                serialize(preferences.copy(usageRecommendationData = value))
            }
        }

    var encryptedFeatureFlags: EncryptedFeatureFlags?
        get() = preferences.encryptedFeatureFlags
        set(value) {
            synchronized(this) {
                serialize(preferences.copy(encryptedFeatureFlags = value))
            }
        }
}
