/*
 * Serializable mapping that gives each key code at most one shortcut action.
 */
package org.nortador.desktopapp.storage

import kotlinx.serialization.Serializable
import org.nortador.desktopapp.coresdk.rcu.KeyCode

@Serializable
data class ShortcutData(
    val actions: Map<KeyCode, ShortcutAction>,
)
