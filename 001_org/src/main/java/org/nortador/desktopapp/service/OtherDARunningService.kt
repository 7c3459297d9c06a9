/*
 * Boolean checks for another running instance by origin instance, port or SC instance, plus a call
 * that tries to bring the other instance to the front.
 */
package org.nortador.desktopapp.service

interface OtherDARunningService {

    suspend fun isAnotherOriginInstance(): Boolean

    /**
     * A plain property, unlike the other checks here, so it cannot suspend.
     */
    val isMutexOwnedByAnotherInstance: Boolean

    suspend fun isNortadorPortInUse(): Boolean

    suspend fun isSCInstance(): Boolean

    suspend fun bringOtherOriginInstanceToFront(): Boolean
}
