/*
 * Rebuilds the solo avatar state when toolbar visibility changes. It collects error notifications,
 * choosing the set by whether the dongle is connected, orders them by expiry and hands them to
 * manageSoloError. It then works out whether the toolbar must be shown and drops expired avatar
 * notifications. Every deadline and dismiss id comes from one timestamp taken at the start, so all
 * items share the same base time.
 */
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
        /**
         * Each item built here gets dismissId = hashCode of its request id + current, and endTime
         * = current + RCU_NOTIFICATION_DURATION_MS + a per-error delay. For example, with current
         * 1,000 and a duration plus delay of 5,000, endTime is 6,000. Helpers that return null add
         * nothing, because listOfNotNull drops them.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {

            // The clock is read once, so the dismiss ids, the end times and the later expiry
            // checks all use the same instant. Reading it again per item would let the comparisons
            // drift apart.
            val current = Clock.System.now().toEpochMilliseconds()

            // Inside this block, unqualified names such as isDongleConnected and copy refer to
            // currentState.
            return with(currentState) {

                // The disconnected branch always includes the dongle item, followed by the
                // extension, login, accessibility, Wi-Fi and narration checks.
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
                            // The narration item is added when the extension is missing, or when
                            // the web server is in any status other than Started. For example, if
                            // the extension is detected but the server has not started, the item
                            // is still added.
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
                    // In the connected branch, each check is delegated to a helper that receives
                    // the state, the timestamp and, where needed, the callback for its action.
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
                                // Since this branch runs only while the dongle is connected, the
                                // item depends on the accessibility flag alone. Its Enable option
                                // runs openAccessibilitySettingsFunction.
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
                    // The list is sorted so that the latest-expiring item comes first before
                    // manageSoloError receives it. Its result becomes the stored error list.
                    currentState.manageSoloError(this, current)
                }



                // The check looks at avatar notifications before they are filtered, so expired
                // ones still count here. If no error outlives current and the avatar list is
                // empty, the value is false.
                val shouldBeApplied =
                    errorNotificationItems.any { it.endTime > current } || currentAvatarNotificationItems.notifications.isNotEmpty()

                // The toolbar stays visible while notifications apply, while it is requested, or
                // while the dongle is disconnected. An avatar notification whose endTime equals
                // current is removed.
                copy(
                    isToolbarVisible = (shouldBeApplied || this@ToolbarVisibilityChanged.isVisible) || !isDongleConnected,
                    avatarNotificationItems = AvatarNotifications(currentAvatarNotificationItems.notifications.filter { it.endTime > current }),
                    errorNotificationItems =  errorNotificationItems
                )
            }
        }
    }
}
