/*
 * Supplies the shortcut key mapping, choosing between actions saved in preferences and a built-in
 * default map. Stored actions are used only when the cloud-shortcuts flag is on and they are
 * non-empty. Otherwise a fresh default is built from the configured URLs on every call. Updates
 * replace the actions on the current value and always write to storage.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.buildOpenUrlParams
import org.nortador.desktopapp.coresdk.agent.impl.BrowserAgent
import org.nortador.desktopapp.coresdk.agent.impl.UserGesturesAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.storage.ShortcutAction
import org.nortador.desktopapp.storage.ShortcutData
import org.nortador.desktopapp.storage.ShortcutDataDao

class ShortcutDataDaoModernImpl(
    private val preferencesFileStorage: PreferencesFileStorage,
    private val config: StageConfig
) : ShortcutDataDao {

    override fun update(newShortcutData: ShortcutData): ShortcutData = update {
        it.copy(actions = newShortcutData.actions)
    }

    override fun get(): ShortcutData {
        return when {
            // When isDefault is false, the stored data is non-null and has actions, so the
            // fallback below only serves the default case.
            !isDefault() -> preferencesFileStorage.shortcutData
            else -> null
        } ?: createDefaultShortcutData()
    }

    override fun isDefault(): Boolean {
        return when {
            config.applicationConfig.shortcutsFromCloudEnabled -> {
                // Null data, null actions and an empty map all count as default.
                preferencesFileStorage.shortcutData?.actions.isNullOrEmpty()
            }

            else -> true
        }
    }

    private fun update(operation: (ShortcutData) -> ShortcutData): ShortcutData {
        // With the cloud flag off, the data saved here is stored, but get keeps returning the
        // defaults.
        val shortcutData = operation(get())
        preferencesFileStorage.shortcutData = shortcutData
        return shortcutData
    }

    private fun createDefaultShortcutData(): ShortcutData {
        // mapOf keeps insertion order, so iteration yields SHORTCUT_2, 3 and 4, then 1.
        val actions = mapOf(
            KeyCode.SHORTCUT_2 to ShortcutAction(
                agent = BrowserAgent.NAME,
                action = "OPEN_URL",
                params = buildOpenUrlParams(config.applicationConfig.shortcut2Url)
            ),
            KeyCode.SHORTCUT_3 to ShortcutAction(
                agent = UserGesturesAgent.getAgentName(),
                action = "TAKE_SCREENSHOT",
                params = null
            ),
            KeyCode.SHORTCUT_4 to ShortcutAction(
                agent = BrowserAgent.NAME,
                action = "OPEN_URL",
                params = buildOpenUrlParams(config.applicationConfig.shortcut4Url)
            ),
            KeyCode.SHORTCUT_1 to ShortcutAction(
                agent = BrowserAgent.NAME,
                action = "OPEN_URL",
                params = buildOpenUrlParams(config.applicationConfig.shortcut1Url)
            ),
        )

        return ShortcutData(actions)
    }
}
