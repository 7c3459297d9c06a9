package org.nortador.desktopapp.config.remote

import io.ktor.client.HttpClient
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.runBlocking
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.FeatureFlagsService
import org.nortador.desktopapp.service.impl.FeatureFlagsServiceImpl
import org.nortador.desktopapp.storage.EncryptedFeatureFlags
import org.nortador.desktopapp.storage.EncryptedFeatureFlagsDao
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.storage.encypt.SimpleEncryption
import org.nortador.sharedui.regionselection.Region

/**
 * J43's rules (RemoteConfig, FeatureFlagsServiceImpl): fetched flags are kept encrypted on disk with
 * a key stored beside them, and the next start reads them back without a fetch; a failed fetch keeps
 * the flags in effect; stored data that cannot be read is dropped and a fresh key is used; flags the
 * answer lacks are off, except firmware updates, which are on.
 */
class FeatureFlagsJobRulesTest {
    private val config = StageConfig(1.minutes, Region.USA)
    /**
     * Every call answers null. No test here reaches the network, because fetch is overridden.
     */
    private val tokens = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TokenDataDao::class.java)) { _, _, _ -> null } as TokenDataDao
    private val service = FeatureFlagsServiceImpl(NortadorRestServicesClient(HttpClient(), config, tokens))

    private class MemoryDao(var stored: EncryptedFeatureFlags? = null) : EncryptedFeatureFlagsDao {
        override fun get() = stored
        override fun update(encryptedFeatureFlags: EncryptedFeatureFlags) = encryptedFeatureFlags.also { stored = it }
    }

    /**
     * Delegates everything but fetch to the real service, so serialization is real while fetch
     * answers or throws as the test says.
     */
    private fun fetching(answer: () -> RemoteConfigFlags) = object : FeatureFlagsService by service {
        override suspend fun fetch() = answer()
    }

    private val flags = RemoteConfigFlags(
        enableFirmwareUpdate = false, enableAnnotations = true, enableTranscriptionMode = false,
        enableInputTranscriptionMode = true, enableRcuAudioFiltering = false, enableSpotlight = true, enableDice = true,
    )

    @Test
    fun `fetched flags are stored encrypted and read back at the next start, a failed fetch keeps them`() = runBlocking {
        val dao = MemoryDao()
        val first = RemoteConfig(fetching { flags }, dao)
        assertNull(first.get())
        first.fetch()
        assertEquals(flags, first.get())
        val stored = assertNotNull(dao.stored)
        // The flag name must not appear in the stored text.
        assertFalse("enableDice" in stored.encryptedFeatureFlags, "not in plain text")
        assertEquals(flags, service.deserialize(SimpleEncryption(stored.serializedSecretKey).decrypt(stored.encryptedFeatureFlags)))

        // A new RemoteConfig on the same dao stands for the next start. get must answer before any
        // fetch.
        val next = RemoteConfig(fetching { error("offline") }, dao)
        assertEquals(flags, next.get())
        assertEquals(flags, next.fetchedConfig.value)
        next.fetch()
        assertEquals(flags, next.get())
        // The stored value is unchanged, so a failed fetch rewrote nothing.
        assertEquals(stored, dao.stored, "nothing written after a failed fetch")
    }

    @Test
    fun `unreadable stored flags are dropped, and missing flags default to off except firmware updates`() = runBlocking {
        // SimpleEncryption(null) makes a new key, and the stored text is not data that key can
        // decrypt.
        val dao = MemoryDao(EncryptedFeatureFlags("bm55WUThB4C1mDMcDP==", SimpleEncryption(null).getSerializedSecretKey()))
        val corrupted = dao.stored!!
        // The unknown key "somethingNew" is ignored; only enableDice is given.
        val remoteConfig = RemoteConfig(fetching { service.deserialize("""{"enableDice": true, "somethingNew": 1}""") }, dao)
        assertNull(remoteConfig.get())

        remoteConfig.fetch()
        val defaults = RemoteConfigFlags(
            enableFirmwareUpdate = true, enableAnnotations = false, enableTranscriptionMode = false,
            enableInputTranscriptionMode = false, enableRcuAudioFiltering = false, enableSpotlight = false, enableDice = true,
        )
        assertEquals(defaults, remoteConfig.get())
        assertNotEquals(corrupted.serializedSecretKey, dao.stored!!.serializedSecretKey, "a fresh key")
        // No fetch runs here, so get answers the stored defaults rather than this fetch's flags.
        assertEquals(defaults, RemoteConfig(fetching { flags }, dao).get())
    }
}
