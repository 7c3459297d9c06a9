package org.nortador.sharedui.avatarmanager.statedata

/**
 * Data representing a single disambiguation item
 *
 * @param itemText Text to be rendered in the disambiguation item
 * @param onClick Callback to be executed when a user clicks on the item
 */
public data class DisambiguationItem(
    val itemText: String,
    val onClick: () -> Unit
)
