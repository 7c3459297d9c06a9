/*
 * Shortcuts keyed by KeyCode: updates take ShortcutData, deletions take a list of KeyCode, and
 * single shortcuts can be executed or checked. onRefresh and isAvailable are the only calls here
 * that do not suspend.
 */
package org.nortador.desktopapp.service

import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.storage.ShortcutData

interface ShortcutService {
    fun onRefresh()

    suspend fun onLogout()

    suspend fun update(updatedShortcuts: ShortcutData)

    suspend fun delete(deletedShortcuts: List<KeyCode>)

    suspend fun execute(shortcut: KeyCode)

    /**
     * Takes a request id rather than a KeyCode.
     */
    suspend fun processPreviousTranscription(requestId: String)

    fun isAvailable(shortcut: KeyCode): Boolean
}
