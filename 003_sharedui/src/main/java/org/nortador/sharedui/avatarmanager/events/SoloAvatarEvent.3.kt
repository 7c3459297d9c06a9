package org.nortador.sharedui.avatarmanager.events

import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.WebServerStatus
import org.nortador.sharedui.res.Strings

/**
 * Each event maps a current SoloAvatarStateData to the next one and never mutates the input, since
 * every change goes through copy.
 */
sealed interface SoloAvatarEvent : BaseAvatarEvent {

    /**
     * Event triggered when the network connection status changes.
     *
     * This event records the connection status of the device in the solo state and shows an error
     * message while there is no connection.
     *
     * @property message The error message displayed to the user when the Wi-Fi connection is lost.
     * @property isConnected Indicates whether the device is currently connected to a network.
     *                        `true` means the device has a network connection, `false` means no connection.
     * @property dismissAfter The duration (in milliseconds) after which the error message will be automatically dismissed.
     * @property requestId The fixed identifier of the Wi-Fi connection error notification.
     */
    data class WifiConnectionStatusChanged(
        val message: String,
        val isConnected: Boolean,
        val dismissAfter: Long = 10_000L,
    ) : SoloAvatarEvent {
        /**
         * Each event kind has one fixed requestId, so repeated events replace or clear a single
         * notification instead of stacking new ones.
         */
        override val requestId = WIFI_CONNECTION_ERROR_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // State is updated before manageSoloError runs, so the error handling works on a state
            // that already holds the new connection flag.
            val nextState = currentState.copy(
                isConnected = isConnected
            )
            // The error is raised only while disconnected; passing !isConnected lets the same
            // event both show and clear the notification under one fixed requestId.
            return manageSoloError(nextState, !isConnected, message, requestId, dismissAfter)
        }

        companion object {
            const val WIFI_CONNECTION_ERROR_REQUEST_ID = "WIFI_CONNECTION_ERROR_REQUEST_ID"
        }
    }

    /**
     * Event triggered when the user's login status changes.
     *
     * This event records whether the user is currently logged in. If the user is not logged in while the
     * web server is started, an error message with a login option is shown.
     *
     * @property message The error message displayed to the user when they are not logged in.
     * @property isUserLoggedIn Indicates whether the user is currently logged in (true) or not (false).
     * @property webServerStatus The current status of the web server.
     * @property loginFunction Executes the login function;
     * @property dismissAfter The duration (in milliseconds) after which the error message will be automatically dismissed.
     */
    data class UserLoginStatusChanged(
        val message: String,
        val isUserLoggedIn: Boolean,
        val webServerStatus: WebServerStatus,
        val dismissAfter: Long = 10_000L,
        val loginFunction: () -> Unit,
    ) : SoloAvatarEvent {
        override val requestId = USER_NOT_LOGGED_IN_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val nextState = currentState.copy(
                isUserLoggedIn = isUserLoggedIn
            )
            // The login error needs both conditions: a logged-out user with the web server in any
            // state other than Started gets no notification, though isUserLoggedIn is still
            // recorded.
            return manageSoloError(
                nextState,
                isError = !isUserLoggedIn && webServerStatus == WebServerStatus.Started,
                message,
                requestId,
                dismissAfter,
                listOf(ErrorNotificationOption(Strings.LOG_IN, loginFunction))
            )
        }

        companion object {
            /**
             * The constant's name and its string value differ; code matching on the string must
             * use the value as written here.
             */
            const val USER_NOT_LOGGED_IN_REQUEST_ID = "USER_NOT_LOGGED_REQUEST_ID"
        }
    }

    /**
     * Event triggered when browser extension connected or disconnected.
     *
     * This event records the browser extension presence status, and while the extension is not detected
     * presents a message to inform the user together with an install button.
     *
     * @property message The error message displayed to the user when the browser extension is not detected.
     * @property isBrowserExtensionDetected Indicates whether the browser extension is detected.
     * @property dismissAfter The duration (in milliseconds) after which the error message will be automatically dismissed.
     * @property getBrowserExtensionPageFunction Executes the install option of the error message;
     */
    data class BrowserExtensionConnectionChanged(
        val message: String,
        val isBrowserExtensionDetected: Boolean,
        val dismissAfter: Long = 10_000L,
        val getBrowserExtensionPageFunction: () -> Unit,
    ) : SoloAvatarEvent {
        override val requestId = BROWSER_EXTENSION_NOT_DETECTED_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val nextState = currentState.copy(
                isBrowserExtensionDetected = isBrowserExtensionDetected
            )
            // The install option goes with the error; when the extension is detected, isError is
            // false and the option list has no visible effect beyond what manageSoloError does
            // with it.
            return manageSoloError(
                nextState,
                isError = !isBrowserExtensionDetected,
                message,
                requestId,
                dismissAfter,
                listOf(ErrorNotificationOption(Strings.INSTALL, getBrowserExtensionPageFunction))
            )
        }

        companion object {
            const val BROWSER_EXTENSION_NOT_DETECTED_REQUEST_ID = "BROWSER_EXTENSION_NOT_DETECTED_REQUEST_ID"
        }
    }
}
