/*
 * Reads and writes the encrypted feature flags record in preferences file storage. Unlike the
 * other DAOs here, it has no default and returns null when nothing is stored.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.storage.EncryptedFeatureFlags
import org.nortador.desktopapp.storage.EncryptedFeatureFlagsDao

class EncryptedFeatureFlagsDaoModernImpl(private val preferencesFileStorage: PreferencesFileStorage) : EncryptedFeatureFlagsDao {

    override fun get(): EncryptedFeatureFlags? = preferencesFileStorage.encryptedFeatureFlags

    /**
     * Stores the given value as it is and returns that same instance.
     */
    override fun update(encryptedFeatureFlags: EncryptedFeatureFlags): EncryptedFeatureFlags =
        encryptedFeatureFlags.also { dao -> preferencesFileStorage.encryptedFeatureFlags = dao }
}
