package org.nortador.sharedui.avatarmanager.events

import kotlinx.datetime.Clock
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationItem
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.IconType
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.WebServerStatus
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase

/**
 * Represents events in the avatar system and defines how they can modify the avatar state.
 */
sealed interface SoloAvatarEvent : BaseAvatarEvent {
    /**
     * Event representing a change in the toolbar visibility, carrying the actions offered
     * by the error notifications it builds.
     *
     * @property isVisible Indicates whether the toolbar is visible.
     */
    data class ToolbarVisibilityChanged(private val isVisible: Boolean,
                                                private var loginFunction: () -> Unit,
                                                private var openGetBrowserExtensionFunction: () -> Unit,
                                                private var openAccessibilitySettingsFunction: () -> Unit,
                                                private var resetMicrophonePermissionsFunction: () -> Unit,
                                                private var openHelpFunction: () -> Unit,
                                                private val batteryLevelUseCase: ObserveRcuBatteryLevelUseCase

    ) : SoloAvatarEvent {
        // Each notification ends 8 seconds after `current`, offset by a small per-type amount.
        private fun browserExtensionNotDetectedOrNull(state: SoloAvatarStateData, current: Long, installBrowserExtension: ()->Unit): ErrorNotificationItem? {
            // takeIf on the event itself only gates the result on the state flag; the returned
            // item does not depend on the receiver.
            return takeIf { !state.isBrowserExtensionDetected }?.run {
                ErrorNotificationItem(
                    Strings.BROWSER_EXTENSION_NOT_DETECTED_ERROR_MESSAGE,
                    requestId = "BROWSER_EXTENSION_NOT_DETECTED_REQUEST_ID",
                    dismissId = "BROWSER_EXTENSION_NOT_DETECTED_REQUEST_ID".hashCode().toLong() + current,
                    endTime = current + 8000L + 20L,
                    navigationOptions = listOf(ErrorNotificationOption(
                        Strings.INSTALL,
                        installBrowserExtension
                    ))
                )
            }
        }

        private fun userNotLoggedInOrNull(state: SoloAvatarStateData, current: Long, loginFunction: ()->Unit): ErrorNotificationItem? {
            // The login prompt is shown only once the web server has started.
            return takeIf {
                !state.isUserLoggedIn && state.webServerStatus == WebServerStatus.Started
            }?.run {
                ErrorNotificationItem(
                    Strings.USER_NOT_LOGGED_IN_ERROR_MESSAGE,
                    requestId = "USER_NOT_LOGGED_REQUEST_ID",
                    dismissId = "USER_NOT_LOGGED_REQUEST_ID".hashCode().toLong() + current,
                    endTime = current + 8000L + 8030L,
                    navigationOptions = listOf(
                        ErrorNotificationOption(
                            Strings.LOG_IN,
                            loginFunction
                        )
                )
                )
            }
        }

        private fun wifiNotConnectedOrNull(state: SoloAvatarStateData, current: Long): ErrorNotificationItem? {
            return takeIf {
                !state.isWifiConnected
            }?.run {
                ErrorNotificationItem(
                    Strings.WIFI_DISCONNECTION_ERROR,
                    requestId = "WIFI_CONNECTION_ERROR_REQUEST_ID",
                    dismissId = "WIFI_CONNECTION_ERROR_REQUEST_ID".hashCode().toLong() + current,
                    endTime = current + 8000L + 0L
                )
            }
        }

        private fun isDongleConnected(state: SoloAvatarStateData, current: Long): ErrorNotificationItem? {
            return takeIf {
                !state.isDongleConnected
            }?.run {
                ErrorNotificationItem(
                    Strings.DONGLE_NOT_CONNECTED,
                    requestId = "DONGLE_ERROR_REQUEST_ID",
                    dismissId = "DONGLE_ERROR_REQUEST_ID".hashCode().toLong() + current,
                    endTime = current + 8000L + 10L
                )
            }
        }

        private fun accessibilityPermissionsAreGranted(state: SoloAvatarStateData, current: Long, openAccessibilitySettingsFunction: ()->Unit): ErrorNotificationItem? {
            return takeIf {
                !state.accessibilityPermissionsAreGranted
            }?.run {
                ErrorNotificationItem(
                    Strings.ACCESSIBILITY_PERMISSIONS_NOT_GRANTED_MESSAGE,
                    requestId = "ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID",
                    dismissId = "ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID".hashCode().toLong() + current,
                    endTime = current + 8000L + 30L,
                    navigationOptions = listOf(ErrorNotificationOption(
                        Strings.ENABLE,
                        openAccessibilitySettingsFunction
                    ))
                )
            }
        }

        private fun microphonePermissionsAreGrantedOrNull(state: SoloAvatarStateData, current: Long, openMicrophoneSettings: ()->Unit): ErrorNotificationItem? {
            return takeIf {
                // Microphone permissions are reported only when the dongle is connected.
                !state.microphonePermissionsAreGranted && state.isDongleConnected
            }?.run {
                ErrorNotificationItem(
                    Strings.MIC_PERMISSIONS_NOT_GRANTED_MESSAGE,
                    requestId = "MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID",
                    dismissId = "MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID".hashCode().toLong() + current,
                    endTime = current + 8000L + 24030L,
                    navigationOptions = listOf(ErrorNotificationOption(
                        Strings.ALLOW,
                        action = openMicrophoneSettings
                    ))
                )
            }
        }

        private fun userSubscriptionValid(state: SoloAvatarStateData,current: Long): ErrorNotificationItem? {
            return takeIf {
                // An invalid subscription is reported only for a logged-in user.
                !state.isUserSubscriptionValid && state.isUserLoggedIn
            }?.run {
                ErrorNotificationItem(
                    Strings.USER_WITHOUT_VALID_SUBSCRIPTION,
                    requestId = "USER_INVALID_SUBSCRIPTION_REQUEST_ID",
                    dismissId = "USER_INVALID_SUBSCRIPTION_REQUEST_ID".hashCode()
                        .toLong() + current,
                    endTime = current + 8000L + 40L
                )
            }
        }

        /**
         * Rebuilds the error notifications from the current flags each time the toolbar visibility
         * changes, using one wall-clock timestamp for every item so their end times and dismiss
         * ids stay consistent within one call.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {

            val current = Clock.System.now().toEpochMilliseconds()

            return with(currentState) {

                // With no dongle, only dongle-independent errors plus the narration error are
                // offered; microphone, subscription and microphone-detection checks run only in
                // the other branch.
                val errorNotificationItems = if (!isDongleConnected) {
                    listOfNotNull(
                        ErrorNotificationItem(
                            Strings.DONGLE_NOT_CONNECTED,
                            requestId = ErrorState.DONGLE_ERROR_REQUEST_ID,
                            dismissId = ErrorState.DONGLE_ERROR_REQUEST_ID.hashCode().toLong() + current,
                            endTime = current + RCU_NOTIFICATION_DURATION_MS + ErrorState.DONGLE_ERROR_DELAY,
                            navigationOptions = emptyList()
                        ),
                        browserExtensionNotDetectedOrNull(
                            currentState,
                            current,
                            openGetBrowserExtensionFunction
                        ),
                        userNotLoggedInOrNull(currentState, current, loginFunction),
                        accessibilityPermissionsAreGranted(
                            currentState,
                            current,
                            openAccessibilitySettingsFunction
                        ),
                        wifiNotConnectedOrNull(currentState, current),
                        if (!currentState.isBrowserExtensionDetected || currentState.webServerStatus != WebServerStatus.Started) {
                            ErrorNotificationItem(
                                Strings.NARRATION_ERROR_MESSAGE,
                                requestId = ErrorState.NARRATION_ERROR_REQUEST_ID,
                                dismissId = ErrorState.NARRATION_ERROR_REQUEST_ID.hashCode()
                                    .toLong() + current,
                                endTime = current + RCU_NOTIFICATION_DURATION_MS + ErrorState.NARRATION_ERROR_DELAY,
                                navigationOptions = emptyList()
                            )
                        } else null
                    )
                } else {
                    // Order here does not decide display order, because the list is re-sorted by
                    // end time below.
                    with(currentState) {
                        listOfNotNull(
                            isDongleConnected(this, current ),
                            wifiNotConnectedOrNull(this, current ),
                            microphonePermissionsAreGrantedOrNull(this, current, openMicrophoneSettings = resetMicrophonePermissionsFunction),
                            browserExtensionNotDetectedOrNull(
                                this,
                                current,
                                openGetBrowserExtensionFunction
                            ),
                            userNotLoggedInOrNull(this, current, loginFunction),
                            userSubscriptionValid(this, current),
                            microphoneIsNotDetectedOrNull(this, current, openHelpFunction),
                            if (isDongleConnected && !accessibilityPermissionsAreGranted) {
                                ErrorNotificationItem(
                                    Strings.ACCESSIBILITY_PERMISSIONS_NOT_GRANTED_MESSAGE,
                                    requestId = ErrorState.ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID,
                                    dismissId = ErrorState.ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID.hashCode().toLong() + current,
                                    endTime = current + RCU_NOTIFICATION_DURATION_MS + ErrorState.ACCESSIBILITY_PERMISSIONS_GRANTED_DELAY,
                                    navigationOptions = listOf(ErrorNotificationOption(
                                        Strings.ENABLE,
                                        openAccessibilitySettingsFunction
                                    ))
                                )
                            } else null
                        )
                    }
                }.sortedByDescending { it.endTime }.run {
                    // The list is sorted so the item ending last comes first before
                    // manageSoloError merges it with the existing state.
                    currentState.manageSoloError(this, current)
                }



                // The toolbar stays shown while any error is still running or avatar notifications
                // remain; a missing dongle forces it visible too.
                val shouldBeApplied =
                    errorNotificationItems.any { it.endTime > current } || currentAvatarNotificationItems.notifications.isNotEmpty()

                copy(
                    isToolbarVisible = (shouldBeApplied || !isToolbarVisible) || !isDongleConnected,
                    avatarNotificationItems = AvatarNotifications(currentAvatarNotificationItems.notifications.filter { it.endTime > current }),
                    errorNotificationItems =  errorNotificationItems
                )
            }
        }
    }

    /**
     * progress is not used when building the notification.
     */
    data class RCUFirmwareUpdateInProgress(val progress: Int = 0) : SoloAvatarEvent {
        override val requestId: String
            get() = "RCUFirmwareUpdateInProgressRequestId"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // Shown as a cloud notification under a fixed request id; -1 is passed as the duration
            // argument.
            return CloudNotificationReceived(Strings.FIRMWARE_UPDATE_PROCESSING_MESSAGE, requestId, -1L, IconType.WARNING, emptyList())
                .nextState(currentState) as SoloAvatarStateData
        }

    }

    data object RCUFirmwareUpdateFailed : SoloAvatarEvent {
        override val requestId: String
            get() = "RCUFirmwareUpdateFailedRequestId"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // A failure cloud notification with a 10000 duration, reusing this object's fixed
            // request id.
            return CloudNotificationReceived(Strings.FIRMWARE_UPDATE_FAILED_MESSAGE, requestId, 10000L, IconType.FAILURE, emptyList())
                .nextState(currentState) as SoloAvatarStateData
        }

    }

}
