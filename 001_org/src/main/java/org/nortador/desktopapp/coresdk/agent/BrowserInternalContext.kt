/*
 * Serializable snapshot of browser focus and open tabs, with cloudTabs giving a reduced copy of
 * the tab list.
 */
package org.nortador.desktopapp.coresdk.agent

import kotlinx.serialization.Serializable

@Serializable
data class BrowserInternalContext(
    val focus: Boolean,
    val inputFocused: Boolean? = false,
    val tabs: List<BrowserTab>
) {
    // Copies of the tabs with their eighth and ninth properties cleared.
    fun cloudTabs(): List<BrowserTab> {
        // Components pass positionally, so this relies on BrowserTab's constructor order; an empty
        // list gives an empty list and the stored tabs are untouched.
        return this.tabs.map {
            it.copy(
                it.component1(),
                it.component2(),
                it.component3(),
                it.component4(),
                it.component5(),
                it.component6(),
                it.component7(),
                null,
                null
            )
        }
    }
}
