package org.nortador.sharedui.avatarmanager.statedata

/**
 * Data representing an error that should be rendered by the avatar UI
 *
 * @param errorMessage Associated error message to be rendered
 * @param errorRequestId Request ID associated to the request when the error happened
 * @param errorId Error ID
 * @param dismissAt Offset in milliseconds to be dismissed at
 * @param errorNotificationOptions Optional error notification options represented as a list of
 *                                 [ErrorNotificationOption]
 */
public data class ErrorNotificationItem(
    val errorMessage: String,
    val errorRequestId: String,
    val errorId: Long,
    val dismissAt: Long,
    val errorNotificationOptions: List<ErrorNotificationOption> = emptyList()
)
