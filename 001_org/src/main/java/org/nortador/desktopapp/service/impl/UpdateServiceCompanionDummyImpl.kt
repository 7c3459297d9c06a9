/*
 * Stands in when no update mechanism exists: reports the service unavailable, gives no versions,
 * no forced update and no update, but still returns the updatable flag.
 */
package org.nortador.desktopapp.service.impl

import org.nortador.desktopapp.service.UpdateServiceCompanion

class UpdateServiceCompanionDummyImpl(private val updatable: Boolean = false):
    UpdateServiceCompanion {

    override fun isServiceAvailable() = false

    override fun isAppUpdateEnabled() = updatable

    override fun isForcedUpdate() = false

    override fun getCurrentVersion(): String? = null

    override fun getLatestVersion(): String? = null

    override fun performUpdate() = false
}
