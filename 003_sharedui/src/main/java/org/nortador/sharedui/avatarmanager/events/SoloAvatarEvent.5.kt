package org.nortador.sharedui.avatarmanager.events

import org.nortador.sharedui.avatarmanager.AvatarTimeProvider
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationItem
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.WebServerStatus
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.toUserMessage
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase

sealed interface SoloAvatarEvent : BaseAvatarEvent {

    data class MicrophoneConnectivityStatusChanged(
        val message: String,
        val microphoneIsConnected: Boolean,
        val dismissAfter: Long = 10000L,
        val getHelpFunction: () -> Unit
    ) : SoloAvatarEvent {
        /**
         * The microphone flag is always updated, and manageSoloError then receives isError only
         * when the microphone is disconnected, keyed by MICROPHONE_NOT_CONNECTED_REQUEST_ID.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val state = currentState.copy(
                isMicrophoneConnected = microphoneIsConnected
            )
            return manageSoloError(
                state,
                isError = !microphoneIsConnected,
                message = message,
                requestId = MICROPHONE_NOT_CONNECTED_REQUEST_ID,
                dismissAfter = dismissAfter,
                errorNotificationOptions = listOf(ErrorNotificationOption(Strings.GET_HELP, getHelpFunction))
            )
        }

        /**
         * This matches the id passed to manageSoloError, so the event and its notification share
         * one request id.
         */
        override val requestId: String = MICROPHONE_NOT_CONNECTED_REQUEST_ID

        companion object {
            const val MICROPHONE_NOT_CONNECTED_REQUEST_ID = "MICROPHONE_NOT_CONNECTED_REQUEST_ID"
        }
    }

    class ToolbarVisibilityChanged(
        val isVisible: Boolean,
        var loginFunction: () -> Unit,
        var openGetBrowserExtensionFunction: () -> Unit,
        var openAccessibilitySettingsFunction: () -> Unit,
        var resetMicrophonePermissionsFunction: () -> Unit,
        var openHelpFunction: () -> Unit,
        val batteryLevelUseCase: ObserveRcuBatteryLevelUseCase
    ) : SoloAvatarEvent {

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {

            // Showing or hiding the toolbar again when it is already in that state returns the
            // current state unchanged, so repeated events neither rebuild the error list nor reset
            // the avatar.
            if (this.isVisible == currentState.isToolbarVisible) {
                return currentState
            }

            val newState = currentState.copy(isToolbarVisible = this.isVisible)

            // Hiding the toolbar clears only error notifications and recommendations to the hidden
            // state; any other avatar state is kept as it is.
            return if (!newState.isToolbarVisible) {
                when (newState.baseAvatarStateData.avatarState) {
                    is BaseAvatarState.AvatarErrorNotification,
                    BaseAvatarState.AvatarRecommendation -> BaseAvatarEvent.ClearToHidden.nextState(newState) as SoloAvatarStateData

                    else -> newState
                }
            } else {
                // Showing the toolbar builds error items only from the hidden or idle states, and
                // merges them into an error notification that is already on screen; every other
                // state keeps just the visibility flag.
                when (newState.baseAvatarStateData.avatarState) {
                    BaseAvatarState.AvatarHidden,
                    BaseAvatarState.AvatarIdle -> {
                        val errors = createErrorNotificationItems(
                            newState,
                            loginFunction,
                            openGetBrowserExtensionFunction,
                            openAccessibilitySettingsFunction,
                            resetMicrophonePermissionsFunction,
                            openHelpFunction,
                            batteryLevelUseCase
                        )
                        // When no check reports a problem the avatar stays hidden or idle instead
                        // of switching to an empty error notification.
                        if (errors.isEmpty()) {
                            newState
                        } else {
                            // A dismissAfter of -1 keeps the merged notification up with no
                            // timeout, and the empty requestId ties it to no single event.
                            newState.copyFor(
                                newState.baseAvatarStateData.copy(
                                    avatarState = BaseAvatarState.AvatarErrorNotification,
                                    errorList = errors,
                                    dismissAfter = -1,
                                    requestId = ""
                                )
                            )
                        }
                    }

                    // Items built now come before the existing list and distinctBy keeps the first
                    // match per errorRequestId, so a still-active condition refreshes its entry
                    // while errors that are no longer detected but were already shown stay in the
                    // list.
                    BaseAvatarState.AvatarErrorNotification -> {
                        // Fresh items come first, so they win over existing ones with the same request id
                        newState.copyFor(
                            newState.baseAvatarStateData.copy(
                                avatarState = BaseAvatarState.AvatarErrorNotification,
                                errorList = (createErrorNotificationItems(
                                    newState,
                                    loginFunction,
                                    openGetBrowserExtensionFunction,
                                    openAccessibilitySettingsFunction,
                                    resetMicrophonePermissionsFunction,
                                    openHelpFunction,
                                    batteryLevelUseCase
                                ) + newState.baseAvatarStateData.errorList).distinctBy { it.errorRequestId }
                            )
                        )
                    }

                    else -> newState
                } as SoloAvatarStateData

            }

        }

        override val requestId: String = ""

        private fun createErrorNotificationItems(
            state: SoloAvatarStateData,
            loginFunction: () -> Unit,
            installBrowserExtension: () -> Unit,
            openAccessibilitySettingsFunction: () -> Unit,
            resetMicrophonePermissionsFunction: () -> Unit,
            openHelpFunction: () -> Unit,
            batteryLevelUseCase: ObserveRcuBatteryLevelUseCase
        ): List<ErrorNotificationItem> {
            // Every item is stamped with the same time, so each notificationHashCode is that time
            // plus the hash of its request id; for example 1000 plus the hash of
            // "WEB_SERVER_STARTED_REQUEST_ID".
            val current = AvatarTimeProvider.currentTimeInMs
            // The order of this list sets the order of the items shown, and checks that return
            // null are left out.
            return listOfNotNull(
                wifiNotConnectedOrNull(state, current),
                isDongleConnected(state, current),
                userNotLoggedInOrNull(state, current, loginFunction),
                browserExtensionNotDetectedOrNull(state, current, installBrowserExtension),
                accessibilityPermissionsAreGranted(state, current, openAccessibilitySettingsFunction),
                userSubscriptionValid(state, current),
                microphoneIsNotDetectedOrNull(state, current, openHelpFunction),
                microphonePermissionsAreGrantedOrNull(state, current, resetMicrophonePermissionsFunction),
                usbAccessNotAvailable(state, current),
                webServerStatus(state, current),
                batteryLowLevel(state, current, batteryLevelUseCase),
            )
        }

        private fun usbAccessNotAvailable(
            state: SoloAvatarStateData,
            current: Long
        ): ErrorNotificationItem? {
            return if (!state.isUsbAccessAvailable) {
                ErrorNotificationItem(
                    message = Strings.USB_ACCESS_NOT_AVAILABLE_MESSAGE,
                    errorRequestId = "USB_ACCESS_AVAILABILITY_REQUEST_ID",
                    notificationHashCode = (current + "USB_ACCESS_AVAILABILITY_REQUEST_ID".hashCode()),
                    dismissAfter = -1
                )
            } else {
                null
            }
        }

        private fun batteryLowLevel(
            state: SoloAvatarStateData,
            current: Long,
            batteryLevelUseCase: ObserveRcuBatteryLevelUseCase
        ): ErrorNotificationItem? {
            // Unlike the other items, this one carries an absolute expiry of current plus 8000 ms.
            return if (!state.isBatteryLevelEnough) {
                ErrorNotificationItem(
                    message = Strings.BATTERY_LOW_LEVEL_MESSAGE.format(batteryLevelUseCase.batteryLevel),
                    errorRequestId = "BATTERY_LOW_LEVEL_REQUEST_ID",
                    notificationHashCode = (current + "BATTERY_LOW_LEVEL_REQUEST_ID".hashCode()),
                    dismissAfter = current + 8000
                )
            } else {
                null
            }
        }

        private fun webServerStatus(
            state: SoloAvatarStateData,
            current: Long
        ): ErrorNotificationItem? {
            // Every status other than Started gives an item, and the message comes from that
            // status.
            return if (state.webServerStatus != WebServerStatus.Started) {
                ErrorNotificationItem(
                    message = state.webServerStatus.toUserMessage(),
                    errorRequestId = "WEB_SERVER_STARTED_REQUEST_ID",
                    notificationHashCode = (current + "WEB_SERVER_STARTED_REQUEST_ID".hashCode()),
                    dismissAfter = -1
                )
            } else {
                null
            }
        }
    }
}
