/*
 * Storage contract to read and update one encrypted flags record; get may return null.
 */
package org.nortador.desktopapp.storage

interface EncryptedFeatureFlagsDao {
    fun get(): EncryptedFeatureFlags?
    fun update(encryptedFeatureFlags: EncryptedFeatureFlags): EncryptedFeatureFlags
}
