/*
 * Serializable record of the current version, a user-notified flag, and nullable details of an
 * update attempt in progress.
 */
package org.nortador.desktopapp.storage

import kotlinx.serialization.Serializable

@Serializable
data class ApplicationVersionMetaData(
    val currentVersion: String?,
    val userNotified: Boolean,
    val tryingUpdateToVersion: String?,
    val tryingUpdateInstant: Long?,
    val tryingUpdateAttempt: Int?
)
