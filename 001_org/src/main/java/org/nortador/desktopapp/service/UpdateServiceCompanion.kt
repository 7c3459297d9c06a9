/*
 * Synchronous update queries and actions: availability checks, nullable current and latest
 * versions, and performing an update.
 */
package org.nortador.desktopapp.service

interface UpdateServiceCompanion {
    fun isServiceAvailable(): Boolean
    fun getCurrentVersion(): String?

    fun getLatestVersion(): String?
    fun isAppUpdateEnabled(): Boolean

    fun performUpdate(): Boolean
    fun isForcedUpdate(): Boolean

}
