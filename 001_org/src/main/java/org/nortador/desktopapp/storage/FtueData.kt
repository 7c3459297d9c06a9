package org.nortador.desktopapp.storage

import kotlinx.serialization.Serializable

/**
 * "FtueData" stores control information related to the first-time-use workflow.
 */
@Serializable
data class FtueData(
    val completedOn: Long?,    // completion time stamp
    val remindOn: Long?,       // remind time stamp
)
