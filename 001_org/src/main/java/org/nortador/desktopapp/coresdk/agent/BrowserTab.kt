/*
 * Holds one browser tab's state as a serializable record; the two handle flags default to null
 * when absent.
 */
package org.nortador.desktopapp.coresdk.agent

import kotlinx.serialization.Serializable

@Serializable
data class BrowserTab(
    val active: Boolean,
    val agentName: String,
    val title: String,
    val tabId: Int,
    val version: String,
    val url: String,
    val lastFocused: Boolean,
    val handleScroll: Boolean? = null,
    val handleSelect: Boolean? = null
)
