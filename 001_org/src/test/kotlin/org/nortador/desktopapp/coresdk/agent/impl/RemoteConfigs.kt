package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.runBlocking
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.config.remote.RemoteConfigFlags
import org.nortador.desktopapp.service.FeatureFlagsService
import org.nortador.desktopapp.storage.EncryptedFeatureFlags
import org.nortador.desktopapp.storage.EncryptedFeatureFlagsDao

/** The feature flags with the agents' gates set as given, the others on. */
internal fun flags(annotations: Boolean = true, spotlight: Boolean = true, dice: Boolean = true) =
    RemoteConfigFlags(true, annotations, true, true, false, spotlight, dice)

/** A RemoteConfig that has fetched [flags]; none fetched (as before the first fetch) when null. */
internal fun remoteConfigOf(flags: RemoteConfigFlags?): RemoteConfig =
    RemoteConfig(
        object : FeatureFlagsService {
            // With null flags, fetch throws; that is how the tests model a config that has fetched
            // nothing.
            override suspend fun fetch() = flags ?: error("no flags fetched")
            override fun serialize(remoteConfigFlags: RemoteConfigFlags) = remoteConfigFlags.toString()
            override fun deserialize(serializedFeatureFlags: String) = error("nothing stored")
        },
        object : EncryptedFeatureFlagsDao {
            // No flags are ever reported as stored; update keeps nothing and hands its argument
            // back.
            override fun get(): EncryptedFeatureFlags? = null
            override fun update(encryptedFeatureFlags: EncryptedFeatureFlags) = encryptedFeatureFlags
        },
    ).also { runBlocking { it.fetch() } }
