/*
 * Keeps the current remote feature flags. At construction it restores them from an encrypted copy
 * read through the DAO, and it replaces them on each successful fetch from the service. Every new
 * value goes through updateConfig, which sets both the plain field returned by get and the state
 * flow exposed as fetchedConfig. After a fetch, the flags are serialized, encrypted with the
 * SimpleEncryption instance chosen at construction, and written back together with its serialized
 * key.
 */
package org.nortador.desktopapp.config.remote

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import mu.KotlinLogging
import org.nortador.desktopapp.service.FeatureFlagsService
import org.nortador.desktopapp.storage.EncryptedFeatureFlags
import org.nortador.desktopapp.storage.EncryptedFeatureFlagsDao
import org.nortador.desktopapp.storage.encypt.SimpleEncryption

class RemoteConfig(
    private val featureFlagsService: FeatureFlagsService,
    private val encryptedFeatureFlagsDao: EncryptedFeatureFlagsDao
) {
    private val logger = KotlinLogging.logger {}
    private var lastFetchedConfig: RemoteConfigFlags? = null

    private val _fetchedConfig = MutableStateFlow<RemoteConfigFlags?>(null)
    val fetchedConfig = _fetchedConfig.asStateFlow()

    private val simpleEncryption: SimpleEncryption

    init {
        val encrypted = encryptedFeatureFlagsDao.get()

        // If nothing is stored, or decrypting or deserializing fails, a SimpleEncryption built
        // with a null key is used instead, and the flags stay null until a fetch succeeds.
        simpleEncryption = encrypted?.let {
            try {
                val simpleEncryption = SimpleEncryption(serializedSecretKey = encrypted.serializedSecretKey)
                val decryptedFlags = simpleEncryption.decrypt(encrypted.encryptedFeatureFlags)
                updateConfig(featureFlagsService.deserialize(decryptedFlags))
                simpleEncryption
            } catch (e: Throwable) {
                logger.error(e) { "Unable to deserialize the feature flags from disk (is the data corrupted?)" }
                SimpleEncryption(null)
            }
        } ?: SimpleEncryption(null)
    }

    suspend fun fetch() {
        logger.info { "Fetching feature flags" }

        try {
            val fetchedFlags = featureFlagsService.fetch()
            updateConfig(fetchedFlags)
            // This runs only after the fetched flags were applied. A failed fetch leaves the
            // previous flags, and any exception is logged, not rethrown.
            serializeToDisk()
        } catch (e: Throwable) {
            logger.info("Failed fetching feature flags remotely")
        }
    }

    private fun updateConfig(config: RemoteConfigFlags) {
        lastFetchedConfig = config
        _fetchedConfig.update { config }
    }

    private fun serializeToDisk() {
        lastFetchedConfig?.let { featureFlags ->
            val serializedFlags = featureFlagsService.serialize(featureFlags)
            val encryptedFlags = simpleEncryption.encrypt(serializedFlags)

            encryptedFeatureFlagsDao.update(
                EncryptedFeatureFlags(
                    encryptedFeatureFlags = encryptedFlags,
                    serializedSecretKey = simpleEncryption.getSerializedSecretKey()
                )
            )
        }
    }

    fun get(): RemoteConfigFlags? = lastFetchedConfig
}
