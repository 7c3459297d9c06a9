package org.nortador.sharedui.avatarmanager.statedata

/**
 * Data representing a possible action which can be taken by the user in response to an error
 *
 * @param optionText Text to be rendered in the option item
 * @param onClick Callback to be executed when the user clicks on the option item
 */
public data class ErrorNotificationOption(
    val optionText: String,
    val onClick: () -> Unit
)
