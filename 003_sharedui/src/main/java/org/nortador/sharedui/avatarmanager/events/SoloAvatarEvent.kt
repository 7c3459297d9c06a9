/*
 * Defines the solo-mode events that turn one SoloAvatarStateData into the next. The base nextState
 * and produceState overrides cast the shared state to the solo type and delegate to nextStateSolo,
 * whose default returns the state unchanged; produceStateSolo wraps that single result in a flow.
 * Most status events first copy their flag into the state and then call manageSoloError, which
 * either raises CloudErrorResponseReceived or sends ClearErrorRequestReceived, keyed by a fixed
 * request id per condition. ToolbarVisibilityChanged rebuilds the whole error list from the stored
 * flags when the toolbar is shown, and clears error or recommendation states when it is hidden.
 */
package org.nortador.sharedui.avatarmanager.events

import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.jetbrains.annotations.VisibleForTesting
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent.ClearErrorRequestReceived
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent.CloudErrorResponseReceived
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent.CloudNotificationReceived
import org.nortador.sharedui.avatarmanager.AvatarTimeProvider
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationItem
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.IconType
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.WebServerStatus
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.toUserMessage
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendation

sealed interface SoloAvatarEvent : BaseAvatarEvent {

    /**
     * The `as` cast throws ClassCastException if the state is not SoloAvatarStateData, so these
     * events need a manager that holds solo state data.
     */
    override fun nextState(currentState: AvatarStateData): AvatarStateData {
        return nextStateSolo(currentState as SoloAvatarStateData)
    }

    /**
     * Each event overrides this pure step; the default hands back the input, so an event without
     * an override leaves the state unchanged.
     */
    fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
        return currentState
    }

    // Emits the single state that follows the given one
    fun nextStateFlowSolo(currentState: SoloAvatarStateData): Flow<SoloAvatarStateData> = flow {
        // The flow is cold, so nextStateSolo runs again each time it is collected, always from the
        // state given at call time.
        emit(nextStateSolo(currentState))
    }

    /**
     * Uses the same cast as nextState; going through produceStateSolo lets an event override that
     * method to emit more than one state.
     */
    override fun produceState(currentState: AvatarStateData): Flow<AvatarStateData> {
        return produceStateSolo(currentState as SoloAvatarStateData)
    }

    /**
     * The default flow emits the single state that nextStateSolo gives.
     */
    fun produceStateSolo(currentState: SoloAvatarStateData): Flow<SoloAvatarStateData> =
        nextStateFlowSolo(currentState)

    /**
     * Chooses between two base events by isError. True builds CloudErrorResponseReceived from
     * message, requestId, dismissAfter and the options; false builds ClearErrorRequestReceived
     * with the requestId alone, so message, delay and options are then ignored. Both results are
     * cast back to SoloAvatarStateData, which throws if the base step returns another state type.
     * Example: DongleConnectionStatusChanged with isConnected false reaches here with isError true
     * and an empty option list.
     */
    fun manageSoloError(
        currentState: SoloAvatarStateData,
        isError: Boolean,
        message: String,
        requestId: String,
        dismissAfter: Long = 10_000L,
        errorNotificationOptions: List<ErrorNotificationOption> = listOf()
    ): SoloAvatarStateData {
        return (if (isError) CloudErrorResponseReceived(
            message, requestId, dismissAfter = dismissAfter,
            errorNotificationOptions = errorNotificationOptions
        ).nextState(
            currentState
        ) else ClearErrorRequestReceived(requestId = requestId).nextState(
            currentState
        )) as SoloAvatarStateData
    }

    /**
     * Returns an item only while microphoneIsConnected is false, else null, so a caller using
     * listOfNotNull simply drops it. Worked numbers: current 1_000_000 gives dismissAt 1_000_000 +
     * 8_000 + 16_030 = 1_024_030, and errorId is current plus the Int hash of the request id
     * string, widened to Long.
     */
    fun microphoneIsNotDetectedOrNull(
        state: SoloAvatarStateData,
        current: Long,
        openHelpFunction: () -> Unit
    ): ErrorNotificationItem? =
        if (!state.microphoneIsConnected) {
            // errorRequestId stays fixed per condition and is what ToolbarVisibilityChanged
            // deduplicates on. errorId also folds in the time, so items built at different moments
            // differ.
            ErrorNotificationItem(
                errorMessage = Strings.MIC_NOT_DETECTED,
                errorRequestId = "MICROPHONE_NOT_CONNECTED_REQUEST_ID",
                errorId = (current + ("MICROPHONE_NOT_CONNECTED_REQUEST_ID").hashCode()),
                dismissAt = current + DISMISS_AFTER_MS + MIC_NOT_DETECTED_DISMISS_AFTER_MS,
                errorNotificationOptions = listOf(
                    ErrorNotificationOption(
                        optionText = Strings.GET_HELP,
                        onClick = openHelpFunction
                    )
                )
            )
        } else {
            null
        }

    /**
     * DISMISS_AFTER_MS is the shared base delay and the others are per-type offsets added to it.
     * Only microphoneIsNotDetectedOrNull reads these constants; the builders in
     * ToolbarVisibilityChanged write the same sums as literals, so editing a value here changes
     * only the microphone item. With current 0 the dismissAt values run: wifi 8_000, dongle 8_010,
     * extension 8_020, accessibility 8_030, subscription 8_040, login 16_030, mic 24_030, mic
     * permissions 32_030.
     */
    companion object {
        const val DISMISS_AFTER_MS: Long = 8_000L
        const val WIFI_NOTIFICATION_DISMISS_AFTER_MS: Long = 0L
        const val DONGLE_MISSING_NOTIFICATION_DISMISS_AFTER_MS: Long = 10L
        const val BE_MISSING_NOTIFICATION_DISMISS_AFTER_MS: Long = 20L
        const val ACCESSIBILITY_NOTIFICATION_DISMISS_AFTER_MS: Long = 30L
        const val INVALID_SUBSCRIPTION_DISMISS_AFTER_MS: Long = 40L
        const val LOG_IN_NOTIFICATION_DISMISS_AFTER_MS: Long = 8030L
        const val MIC_NOT_DETECTED_DISMISS_AFTER_MS: Long = 16030L
        const val MIC_PERMISSIONS_NOT_GRANTED_DISMISS_AFTER_MS: Long = 24030L
    }

    /**
     * Puts a usage recommendation on screen only when nothing else is showing; it never interrupts
     * another avatar state and is not kept for later.
     */
    data class SoloUsageRecommendationReceived(
        val usageRecommendation: UsageRecommendation,
        val onClickAction: (() -> Unit)? = null,
        val dismissAfter: Long = 10_000L
    ) : SoloAvatarEvent {

        /**
         * Always empty; the copy below leaves the stored requestId untouched.
         */
        override val requestId: String
            get() = ""

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            return when {
                // When the toolbar is hidden, the recommendation is dropped and the state is
                // returned as is.
                !currentState.isToolbarVisible -> {
                    currentState
                }

                // Any state besides hidden or idle, for example AvatarListening or
                // AvatarErrorNotification, wins and the recommendation is discarded.
                currentState.baseAvatarStateData.avatarState != BaseAvatarState.AvatarHidden &&
                        currentState.baseAvatarStateData.avatarState != BaseAvatarState.AvatarIdle -> {
                    currentState
                }

                else -> {
                    // Only the base data changes: the text, the optional click action and a
                    // relative dismissAfter (10_000 ms by default), unlike the absolute dismissAt
                    // carried by error items.
                    currentState.copy(
                        baseAvatarStateData = currentState
                            .baseAvatarStateData
                            .copy(
                                avatarState = BaseAvatarState.AvatarRecommendation,
                                nortadorTranscript = usageRecommendation.recommendationText,
                                transcriptionClickAction = onClickAction,
                                dismissAfter = dismissAfter
                            )
                    )
                }
            }
        }
    }

    /**
     * Records the dongle connection and raises or clears the dongle error under
     * DONGLE_ERROR_REQUEST_ID.
     */
    data class DongleConnectionStatusChanged(
        val message: String,
        val isConnected: Boolean,
        val dismissAfter: Long = 10_000L
    ) : SoloAvatarEvent {
        /**
         * A computed getter over the constant; the toolbar's dongle item uses the same text, so
         * both share one errorRequestId.
         */
        override val requestId: String
            get() = DONGLE_ERROR_REQUEST_ID

        /**
         * The flag is copied before manageSoloError, so the new status is stored whether the error
         * is raised (isConnected false) or cleared (true).
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            return manageSoloError(
                currentState = currentState.copy(isDongleConnected = isConnected),
                isError = !isConnected,
                message = message,
                requestId = requestId,
                dismissAfter = dismissAfter
            )
        }

        companion object {
            const val DONGLE_ERROR_REQUEST_ID = "DONGLE_ERROR_REQUEST_ID"
        }
    }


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
         * Initialized from the companion constant, the same id the toolbar's Wi-Fi item uses.
         */
        override val requestId = WIFI_CONNECTION_ERROR_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val nextState = currentState.copy(
                isWifiConnected = isConnected
            )
            // Positional arguments follow manageSoloError's parameter order; the option list is
            // left at its empty default, so the Wi-Fi error has no button.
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
        /**
         * Same id as the toolbar's login item, so the two share one errorRequestId.
         */
        override val requestId = USER_NOT_LOGGED_IN_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val nextState = currentState.copy(
                isUserLoggedIn = isUserLoggedIn
            )
            // A logged-out user while the server is not Started, for example FailedUnknown, gives
            // isError false and so clears any earlier login error. The Log in option is built on
            // both paths but only used when raising.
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
             * userNotLoggedInOrNull writes the same literal, keeping the event and the toolbar
             * item under one errorRequestId.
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
            // Uses the 10_000 ms default delay, whereas the toolbar rebuild gives the same
            // condition a dismissAt of current + 8_020.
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


    /**
     * Defaults dismissAfter to -1, the delay SoftwareUpdateAvailable uses for an entry that stays
     * until dismissed.
     */
    data class AccessibilityPermissionsHasChanged(
        val message: String,
        val accessibilityPermissionsAreGranted: Boolean,
        val dismissAfter: Long = -1,
        val openAccessibilitySettingsFunction: () -> Unit
    ) : SoloAvatarEvent {

        /**
         * A literal equal to the companion constant, which is also the id of the toolbar's
         * accessibility item.
         */
        override val requestId: String = "ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID"

        /**
         * Granted clears the error by id; not granted raises it with an Enable option that runs
         * openAccessibilitySettingsFunction.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val tempState = currentState.copy(
                accessibilityPermissionsAreGranted = accessibilityPermissionsAreGranted
            )
            return manageSoloError(
                tempState,
                !accessibilityPermissionsAreGranted,
                message,
                requestId,
                dismissAfter,
                listOf(
                    ErrorNotificationOption(
                        Strings.ENABLE,
                        openAccessibilitySettingsFunction
                    )
                )
            )
        }

        companion object {
            const val ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID = "ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID"
        }
    }

    /**
     * Records USB access and raises a buttonless error while it is unavailable, clearing it once
     * access returns.
     */
    data class UsbAccessAvailabilityHasChanged(
        val message: String,
        val isUsbAccessAvailable: Boolean,
        val dismissAfter: Long = -1
    ) : SoloAvatarEvent {

        /**
         * Same text as the companion constant and the toolbar's USB item.
         */
        override val requestId: String = "USB_ACCESS_AVAILABILITY_REQUEST_ID"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val tempState = currentState.copy(
                isUsbAccessAvailable = isUsbAccessAvailable
            )
            return manageSoloError(tempState, !isUsbAccessAvailable, message, requestId, dismissAfter)
        }

        companion object {
            const val USB_ACCESS_AVAILABILITY_REQUEST_ID = "USB_ACCESS_AVAILABILITY_REQUEST_ID"
        }
    }

    /**
     * The 8_000 ms default matches the toolbar item, which dismisses at current + 8_000. The
     * message here comes from the caller, whereas the toolbar item formats the current battery
     * level itself.
     */
    data class BatteryLowLevelHasChanged(
        val message: String,
        val isBatteryLevelEnough: Boolean,
        val dismissAfter: Long = 8_000
    ) : SoloAvatarEvent {

        override val requestId: String = "BATTERY_LOW_LEVEL_REQUEST_ID"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val tempState = currentState.copy(
                isBatteryLevelEnough = isBatteryLevelEnough
            )
            // Enough battery clears the low-battery entry; too little raises it with no options.
            return manageSoloError(tempState, !isBatteryLevelEnough, message, requestId, dismissAfter)
        }

        companion object {
            const val BATTERY_LOW_LEVEL_REQUEST_ID = "BATTERY_LOW_LEVEL_REQUEST_ID"
        }
    }

    /**
     * Records whether microphone recording is permitted; while it is not, and the dongle is
     * connected, an error offers to ask for the permission again.
     */
    data class MicrophoneRecordPermissionsChanged(
        val message: String,
        val microphonePermissionsAreGranted: Boolean,
        val dismissAfter: Long = -1,
        val requestRecordPermissionsFunction: () -> Unit
    ) : SoloAvatarEvent {

        override val requestId: String = MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID

        /**
         * isDongleConnected is read from the stored state, that is, from the last
         * DongleConnectionStatusChanged. Example: permission denied with no dongle gives isError
         * false, so the error is cleared. If the dongle later connects,
         * DongleConnectionStatusChanged touches only its own id, so this error returns only with
         * the next permission event or a toolbar rebuild.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val tempState = currentState.copy(
                microphonePermissionsAreGranted = microphonePermissionsAreGranted
            )
            return manageSoloError(
                tempState,
                !microphonePermissionsAreGranted && tempState.isDongleConnected,
                message,
                requestId,
                dismissAfter,
                listOf(ErrorNotificationOption(Strings.ALLOW, requestRecordPermissionsFunction))
            )
        }

        companion object {
            const val MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID = "MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID"
        }
    }

    /**
     * Records whether the user's subscription is valid; an invalid one is reported only for a
     * logged-in user.
     */
    data class UserSubscriptionStatusChanged(
        val message: String,
        val isUserSubscriptionValid: Boolean,
        val dismissAfter: Long = 10_000L
    ) : SoloAvatarEvent {

        /**
         * Shared with the toolbar's subscription item, so both deduplicate by errorRequestId.
         */
        override val requestId: String = USER_INVALID_SUBSCRIPTION_REQUEST_ID

        /**
         * Example: an invalid subscription while logged out gives isError false and clears the
         * entry. UserLoginStatusChanged does not re-check the subscription, so after logging in it
         * shows only after another subscription event or a toolbar rebuild.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val tempState = currentState.copy(
                isUserSubscriptionValid = isUserSubscriptionValid
            )
            return manageSoloError(
                tempState,
                !isUserSubscriptionValid && tempState.isUserLoggedIn,
                message,
                requestId,
                dismissAfter
            )
        }

        companion object {
            const val USER_INVALID_SUBSCRIPTION_REQUEST_ID = "USER_INVALID_SUBSCRIPTION_REQUEST_ID"
        }
    }

    /**
     * Records the web server status; only the two failure states show an error, with the message
     * given for that status.
     */
    data class WebServerStartedHasChanged(
        val message: String,
        val webServerStatus: WebServerStatus,
        val dismissAfter: Long = -1
    ) : SoloAvatarEvent {

        override val requestId: String = WEB_SERVER_STARTED_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val tempState = currentState.copy(
                webServerStatus = webServerStatus
            )
            // Only FailedOtherSCApp and FailedUnknown raise the error; any other status clears it.
            // The toolbar builder webServerStatus instead reports every status except Started,
            // using toUserMessage for the text.
            return manageSoloError(
                tempState,
                webServerStatus == WebServerStatus.FailedOtherSCApp || webServerStatus == WebServerStatus.FailedUnknown,
                message,
                requestId,
                dismissAfter
            )
        }

        companion object {
            const val WEB_SERVER_STARTED_REQUEST_ID = "WEB_SERVER_STARTED_REQUEST_ID"
        }
    }


    data class MicrophoneConnectivityStatusChanged(
        val message: String,
        val microphoneIsConnected: Boolean,
        val dismissAfter: Long = 10000L,
        val getHelpFunction: () -> Unit
    ) : SoloAvatarEvent {
        /**
         * Stores the connection flag and raises or clears the mic error with a Get help option;
         * requestId is declared below but holds the same constant.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val state = currentState.copy(
                microphoneIsConnected = microphoneIsConnected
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
         * Same text as the literal in microphoneIsNotDetectedOrNull, so both paths share one
         * errorRequestId.
         */
        override val requestId: String = MICROPHONE_NOT_CONNECTED_REQUEST_ID

        companion object {
            const val MICROPHONE_NOT_CONNECTED_REQUEST_ID = "MICROPHONE_NOT_CONNECTED_REQUEST_ID"
        }
    }

    /**
     * Drives what the avatar shows when the toolbar appears or disappears. The callbacks are only
     * handed to the rebuilt error items, and the battery use case is only read for the battery
     * text; none of the callbacks is invoked during the transition.
     */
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

            // A repeated visibility value is a no-op, so duplicate events do not rebuild the items
            // with new timestamps and dismiss times.
            if (this.isVisible == currentState.isToolbarVisible) {
                return currentState
            }

            val newState = currentState.copy(isToolbarVisible = this.isVisible)

            // Hiding clears only AvatarErrorNotification and AvatarRecommendation to hidden,
            // through ClearToHidden. Any other state, such as a cloud response or AvatarListening,
            // stays with the toolbar flag off.
            return if (!newState.isToolbarVisible) {
                when (newState.baseAvatarStateData.avatarState) {
                    is BaseAvatarState.AvatarErrorNotification,
                    BaseAvatarState.AvatarRecommendation -> BaseAvatarEvent.ClearToHidden.nextState(newState) as SoloAvatarStateData

                    else -> newState
                }
            } else {
                // Showing from hidden or idle rebuilds every error from the stored flags, and
                // showing during an error notification merges the lists. Any other state is left
                // alone apart from the flag.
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
                        if (errors.isEmpty()) {
                            newState
                        } else {
                            // dismissAfter -1 and an empty requestId keep the combined list from
                            // being tied to one event's delay or id.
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

                    // Example: the shown list holds an older Wi-Fi item and a software update
                    // item, and the rebuild yields Wi-Fi and dongle items. The result is the fresh
                    // Wi-Fi and dongle items followed by the update item. Unlike the hidden or
                    // idle branch, dismissAfter and requestId keep their old values.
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

        /**
         * Empty; this event never raises or clears a notification by id.
         */
        override val requestId: String = ""

        /**
         * Reads the clock once, so every item shares the same base time and the per-type offsets
         * keep their spacing. listOfNotNull keeps the order written here and drops conditions that
         * are fine. Example: Wi-Fi off and dongle missing at current 100_000 give a Wi-Fi item
         * dismissing at 108_000, followed by a dongle item at 108_010.
         */
        private fun createErrorNotificationItems(
            state: SoloAvatarStateData,
            loginFunction: () -> Unit,
            installBrowserExtension: () -> Unit,
            openAccessibilitySettingsFunction: () -> Unit,
            resetMicrophonePermissionsFunction: () -> Unit,
            openHelpFunction: () -> Unit,
            batteryLevelUseCase: ObserveRcuBatteryLevelUseCase
        ): List<ErrorNotificationItem> {
            val current = AvatarTimeProvider.currentTimeInMs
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
            // Unlike most builders, dismissAt is -1 instead of current plus a delay.
            return if (!state.isUsbAccessAvailable) {
                ErrorNotificationItem(
                    errorMessage = Strings.USB_ACCESS_NOT_AVAILABLE_MESSAGE,
                    errorRequestId = "USB_ACCESS_AVAILABILITY_REQUEST_ID",
                    errorId = (current + "USB_ACCESS_AVAILABILITY_REQUEST_ID".hashCode()),
                    dismissAt = -1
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
            // The battery level is read from the use case at build time and formatted into the
            // message; dismissAt is current + 8_000.
            return if (!state.isBatteryLevelEnough) {
                ErrorNotificationItem(
                    errorMessage = Strings.BATTERY_LOW_LEVEL_MESSAGE.format(batteryLevelUseCase.batteryLevel),
                    errorRequestId = "BATTERY_LOW_LEVEL_REQUEST_ID",
                    errorId = (current + "BATTERY_LOW_LEVEL_REQUEST_ID".hashCode()),
                    dismissAt = current + 8000
                )
            } else {
                null
            }
        }

        private fun webServerStatus(
            state: SoloAvatarStateData,
            current: Long
        ): ErrorNotificationItem? {
            // Reports every status except Started, with the text toUserMessage gives for that
            // status and dismissAt -1.
            return if (state.webServerStatus != WebServerStatus.Started) {
                ErrorNotificationItem(
                    errorMessage = state.webServerStatus.toUserMessage(),
                    errorRequestId = "WEB_SERVER_STARTED_REQUEST_ID",
                    errorId = (current + "WEB_SERVER_STARTED_REQUEST_ID".hashCode()),
                    dismissAt = -1
                )
            } else {
                null
            }
        }

        // Each notification ends 8 seconds after `current`, offset by a small per-type amount.
        private fun browserExtensionNotDetectedOrNull(state: SoloAvatarStateData, current: Long, installBrowserExtension: ()->Unit): ErrorNotificationItem? {
            // takeIf on this event only supplies a non-null receiver for run, so an item exists
            // exactly when the extension is not detected; dismissAt is current + 8_020.
            return takeIf { !state.isBrowserExtensionDetected }?.run {
                ErrorNotificationItem(
                    Strings.BROWSER_EXTENSION_NOT_DETECTED_ERROR_MESSAGE,
                    errorRequestId = "BROWSER_EXTENSION_NOT_DETECTED_REQUEST_ID",
                    errorId = "BROWSER_EXTENSION_NOT_DETECTED_REQUEST_ID".hashCode().toLong() + current,
                    dismissAt = current + 8000L + 20L,
                    errorNotificationOptions = listOf(ErrorNotificationOption(
                        Strings.INSTALL,
                        installBrowserExtension
                    ))
                )
            }
        }

        private fun userNotLoggedInOrNull(state: SoloAvatarStateData, current: Long, loginFunction: ()->Unit): ErrorNotificationItem? {
            // Mirrors UserLoginStatusChanged: only a logged-out user with a Started server gets an
            // item, dismissing at current + 16_030.
            return takeIf {
                !state.isUserLoggedIn && state.webServerStatus == WebServerStatus.Started
            }?.run {
                ErrorNotificationItem(
                    Strings.USER_NOT_LOGGED_IN_ERROR_MESSAGE,
                    errorRequestId = "USER_NOT_LOGGED_REQUEST_ID",
                    errorId = "USER_NOT_LOGGED_REQUEST_ID".hashCode().toLong() + current,
                    dismissAt = current + 8000L + 8030L,
                    errorNotificationOptions = listOf(
                        ErrorNotificationOption(
                            Strings.LOG_IN,
                            loginFunction
                        )
                )
                )
            }
        }

        private fun wifiNotConnectedOrNull(state: SoloAvatarStateData, current: Long): ErrorNotificationItem? {
            // Produces an item only while Wi-Fi is off, dismissing at current + 8_000 with no
            // options.
            return takeIf {
                !state.isWifiConnected
            }?.run {
                ErrorNotificationItem(
                    Strings.WIFI_DISCONNECTION_ERROR,
                    errorRequestId = "WIFI_CONNECTION_ERROR_REQUEST_ID",
                    errorId = "WIFI_CONNECTION_ERROR_REQUEST_ID".hashCode().toLong() + current,
                    dismissAt = current + 8000L + 0L
                )
            }
        }

        private fun isDongleConnected(state: SoloAvatarStateData, current: Long): ErrorNotificationItem? {
            // Returns an item when the dongle is not connected, dismissing at current + 8_010.
            return takeIf {
                !state.isDongleConnected
            }?.run {
                ErrorNotificationItem(
                    Strings.DONGLE_NOT_CONNECTED,
                    errorRequestId = "DONGLE_ERROR_REQUEST_ID",
                    errorId = "DONGLE_ERROR_REQUEST_ID".hashCode().toLong() + current,
                    dismissAt = current + 8000L + 10L
                )
            }
        }

        private fun accessibilityPermissionsAreGranted(state: SoloAvatarStateData, current: Long, openAccessibilitySettingsFunction: ()->Unit): ErrorNotificationItem? {
            // Timed here at current + 8_030, while AccessibilityPermissionsHasChanged defaults to
            // -1.
            return takeIf {
                !state.accessibilityPermissionsAreGranted
            }?.run {
                ErrorNotificationItem(
                    Strings.ACCESSIBILITY_PERMISSIONS_NOT_GRANTED_MESSAGE,
                    errorRequestId = "ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID",
                    errorId = "ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID".hashCode().toLong() + current,
                    dismissAt = current + 8000L + 30L,
                    errorNotificationOptions = listOf(ErrorNotificationOption(
                        Strings.ENABLE,
                        openAccessibilitySettingsFunction
                    ))
                )
            }
        }

        private fun microphonePermissionsAreGrantedOrNull(state: SoloAvatarStateData, current: Long, openMicrophoneSettings: ()->Unit): ErrorNotificationItem? {
            // Needs both a missing permission and a connected dongle, like
            // MicrophoneRecordPermissionsChanged; dismissAt is current + 32_030.
            return takeIf {
                !state.microphonePermissionsAreGranted && state.isDongleConnected
            }?.run {
                ErrorNotificationItem(
                    Strings.MIC_PERMISSIONS_NOT_GRANTED_MESSAGE,
                    errorRequestId = "MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID",
                    errorId = "MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID".hashCode().toLong() + current,
                    dismissAt = current + 8000L + 24030L,
                    errorNotificationOptions = listOf(ErrorNotificationOption(
                        Strings.ALLOW,
                        onClick = openMicrophoneSettings
                    ))
                )
            }
        }

        private fun userSubscriptionValid(state: SoloAvatarStateData,current: Long): ErrorNotificationItem? {
            // Only a logged-in user with an invalid subscription gets an item, dismissing at
            // current + 8_040.
            return takeIf {
                !state.isUserSubscriptionValid && state.isUserLoggedIn
            }?.run {
                ErrorNotificationItem(
                    Strings.USER_WITHOUT_VALID_SUBSCRIPTION,
                    errorRequestId = "USER_INVALID_SUBSCRIPTION_REQUEST_ID",
                    errorId = "USER_INVALID_SUBSCRIPTION_REQUEST_ID".hashCode()
                        .toLong() + current,
                    dismissAt = current + 8000L + 40L
                )
            }
        }
    }

    data class RCUFirmwareUpdateInProgress(val progress: Int = 0) : SoloAvatarEvent {
        override val requestId: String
            get() = "RCUFirmwareUpdateInProgressRequestId"

        /**
         * Delegates to CloudNotificationReceived with the processing text, a fixed id, -1 as
         * delay, a WARNING icon and no options, then casts back to the solo type.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            return CloudNotificationReceived(Strings.FIRMWARE_UPDATE_PROCESSING_MESSAGE, requestId, -1L, IconType.WARNING, emptyList())
                .nextState(currentState) as SoloAvatarStateData
        }

    }

    data object RCUFirmwareUpdateFailed : SoloAvatarEvent {
        override val requestId: String
            get() = "RCUFirmwareUpdateFailedRequestId"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // Same delegation with the failure text, a 10_000 ms delay and a FAILURE icon.
            return CloudNotificationReceived(Strings.FIRMWARE_UPDATE_FAILED_MESSAGE, requestId, 10000L, IconType.FAILURE, emptyList())
                .nextState(currentState) as SoloAvatarStateData
        }

    }


    //--------------------------------------------
    // Software update
    //--------------------------------------------

    data object RCUFirmwareUpdateSuccess : SoloAvatarEvent {
        override val requestId: String = "RCUFirmwareUpdateSuccessRequestId"

        /**
         * Shows a success notification with a SUCCESS icon and a 10_000 ms delay under its own
         * fixed id.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            return BaseAvatarEvent.CloudNotificationReceived(
                Strings.FIRMWARE_UPDATE_SUCCESSFUL_MESSAGE,
                requestId,
                10000L,
                IconType.SUCCESS,
                emptyList()
            ).nextState(currentState) as SoloAvatarStateData
        }
    }

    data object SoftwareUpdateSuccess : SoloAvatarEvent {
        override val requestId: String = "SoftwareUpdateSuccessRequestId"

        /**
         * Same shape as RCUFirmwareUpdateSuccess, with the software update text and id.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            return BaseAvatarEvent.CloudNotificationReceived(
                Strings.SOFTWARE_UPDATE_SUCCESSFUL_MESSAGE,
                requestId,
                10000L,
                IconType.SUCCESS,
                emptyList()
            ).nextState(currentState) as SoloAvatarStateData
        }
    }

    /**
     * Goes through the error path rather than CloudNotificationReceived, so it shows as an error
     * entry. isError is always true, so this event can never clear it.
     */
    data object SoftwareUpdateAvailable : SoloAvatarEvent {
        override val requestId: String = "SOFTWARE_UPDATE_AVAILABLE_REQUEST_ID"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val message = Strings.SOFTWARE_UPDATE_AVAILABLE_MESSAGE
            // Stays until dismissed (no auto-dismiss)
            return manageSoloError(
                currentState,
                true,
                message,
                requestId,
                -1L,
                emptyList()
            )
        }
    }

    //--------------------------------------------
    // General actions
    //--------------------------------------------

    data object TrayIconClicked : SoloAvatarEvent {
        override val requestId = ""
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // Clears cloud responses, suggestions, disambiguations and error responses to hidden.
            // Every other state, such as error notifications, recommendations, listening, idle or
            // cloud notifications, is left as it is.
            return when (currentState.baseAvatarStateData.avatarState) {
                BaseAvatarState.AvatarCloudResponse, BaseAvatarState.AvatarCloudResponseDisambiguation,
                BaseAvatarState.AvatarContextualSuggestion, BaseAvatarState.AvatarContextualSuggestionDisambiguation,
                BaseAvatarState.AvatarLocalDisambiguation, BaseAvatarState.AvatarErrorResponse -> {
                    BaseAvatarEvent.ClearToHidden.nextState(currentState) as SoloAvatarStateData
                }

                else -> {
                    currentState
                }
            }
        }
    }

    /**
     * show true raises the find-my-remote error with an install action for 15_000 ms; show false
     * clears it by RCU_CONNECTION_FAILURE_REQUEST_ID. The install callback defaults to doing
     * nothing.
     */
    class RCUConnectionFailure(
        @field:VisibleForTesting val show: Boolean,
        private val onInstallClicked: () -> Unit = {}
    ) : SoloAvatarEvent {

        companion object {
            const val RCU_CONNECTION_FAILURE_REQUEST_ID = "RCU_CONNECTION_FAILURE_REQUEST_ID"
        }

        override val requestId: String = RCU_CONNECTION_FAILURE_REQUEST_ID
        // The action list is built even when show is false, where manageSoloError ignores it.
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val actions = listOf(
                ErrorNotificationOption(
                    Strings.RCU_INSTALL_FIND_MY_REMOTE_ACTION,
                    onInstallClicked
                )
            )
            return manageSoloError(
                currentState,
                show,
                Strings.RCU_INSTALL_FIND_MY_REMOTE_MESSAGE,
                requestId,
                15000L,
                actions
            )
        }
    }

    data object MacOsStartupItemMessage : SoloAvatarEvent {
        override val requestId: String = "MACOS_STARTUP_ITEM_MESSAGE_REQUEST_ID"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // Always raises the startup item message for 15_000 ms, with no options.
            return manageSoloError(
                currentState,
                true,
                Strings.MACOS_STARTUP_ITEM_MESSAGE,
                requestId,
                15000L,
            )
        }
    }

    data class IgnoredButtonPressedLoggedOut(private val openLoginPage: OpenLoginPage) : SoloAvatarEvent {
        /**
         * A new UUID per instance gives every press its own id, so repeated presses do not share
         * an entry. The id is a body property, so data class equality ignores it: two instances
         * with the same openLoginPage compare equal.
         */
        override val requestId = "RCU_IGNORE_${UUID.randomUUID()}"

        /**
         * Raises a 5_000 ms logged-out notice whose Log in option calls openLoginPage(). isError
         * is always true, so this event never clears it.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            manageSoloError(
                currentState = currentState,
                isError = true,
                message = Strings.RCU_INACTIVE_NO_LOGIN,
                requestId = requestId,
                dismissAfter = 5000,
                errorNotificationOptions = listOf(ErrorNotificationOption(optionText = Strings.LOG_IN, onClick = { openLoginPage() }))
            )
    }

    data object IgnoredButtonPressedInvalidSubscription : SoloAvatarEvent {
        /**
         * As a data object this is initialized once, so unlike IgnoredButtonPressedLoggedOut every
         * press reuses one random id for the life of the process.
         */
        override val requestId = "RCU_IGNORE_${UUID.randomUUID()}"

        /**
         * Shows the same 5_000 ms notice for an invalid subscription, with no options.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            manageSoloError(
                currentState = currentState,
                isError = true,
                message = Strings.RCU_INACTIVE_WITHOUT_VALID_SUBSCRIPTION,
                requestId = requestId,
                dismissAfter = 5000
            )
    }

    /**
     * @param show Show the restart reminder notification or not
     * @param errorRestarting Whether a restart attempt failed, which switches the message shown
     * @param onRestartClicked Action performed when the user clicks on the restart action button.
     */
    class AccessibilityPermissionsRestartReminder(
        @VisibleForTesting val show: Boolean,
        @VisibleForTesting val errorRestarting: Boolean,
        private val onRestartClicked: (() -> Unit)? = null) : SoloAvatarEvent {

        override val requestId = ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // The Restart option is added only when a callback is given; without one the
            // notification has no button.
            val errorOptions = when {
                onRestartClicked != null -> listOf(ErrorNotificationOption(
                    optionText = Strings.ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_BUTTON,
                    onClick = onRestartClicked))
                else -> emptyList()
            }

            // show false clears by the fixed id. When shown, errorRestarting picks the
            // restart-failed text over the reminder, and the entry uses -1 as its delay.
            return manageSoloError(
                currentState = currentState,
                isError = show,
                message = if (!errorRestarting) Strings.ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_MESSAGE else Strings.RESTART_FAILED_MESSAGE,
                requestId = requestId,
                dismissAfter = -1,
                errorNotificationOptions = errorOptions)
        }

        companion object {
            const val ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_REQUEST_ID = "ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_REQUEST_ID"
        }
    }

    data object RestartErrorMessage : SoloAvatarEvent {
        override val requestId = "RESTART_ERROR_MESSAGE_REQUEST_ID"

        /**
         * Always raises the restart-failed text with -1 as delay under a fixed id; this is the
         * same text AccessibilityPermissionsRestartReminder shows when errorRestarting is true.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            manageSoloError(
                currentState = currentState,
                isError = true,
                message = Strings.RESTART_FAILED_MESSAGE,
                requestId = requestId,
                dismissAfter = -1
            )
    }
}
