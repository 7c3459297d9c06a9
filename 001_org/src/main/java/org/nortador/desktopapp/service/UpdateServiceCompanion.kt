package org.nortador.desktopapp.service

/**
 * Update backend facade; latestVersion and currentVersion may be null.
 */
interface UpdateServiceCompanion {
    val isServiceAvailable: Boolean
    val currentVersion: String?

    val latestVersion: String?
    val isAppUpdateEnabled: Boolean

    /**
     * Synchronous, unlike UpdateService.performUpdate which suspends.
     */
    fun performUpdate(): Boolean
    val isForcedUpdate: Boolean

}
