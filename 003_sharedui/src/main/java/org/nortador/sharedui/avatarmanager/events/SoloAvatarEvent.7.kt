package org.nortador.sharedui.avatarmanager.events

import org.jetbrains.annotations.VisibleForTesting
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.IconType
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.res.Strings

// Events that produce solo avatar state changes.
sealed interface SoloAvatarEvent : BaseAvatarEvent {

    //--------------------------------------------
    // Software update
    //--------------------------------------------

    data object RCUFirmwareUpdateSuccess : SoloAvatarEvent {
        override val requestId: String = "RCUFirmwareUpdateSuccessRequestId"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // Delegates to the shared cloud-notification event so success messages take the same
            // path as cloud notifications; the cast holds only if nextState keeps the solo state
            // type for a solo input.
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
        /**
         * An empty request id, since this event clears state rather than posting a notification.
         */
        override val requestId = ""
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // Only avatar states that show a response, suggestion, disambiguation or error are
            // cleared to hidden on a tray click; any other state is returned unchanged.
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

    class RCUConnectionFailure(
        @field:VisibleForTesting val show: Boolean,
        private val onInstallClicked: () -> Unit = {}
    ) : SoloAvatarEvent {

        companion object {
            /**
             * Kept public and constant so other code can refer to this notification by the same
             * id, for example to match or clear it.
             */
            const val RCU_CONNECTION_FAILURE_REQUEST_ID = "RCU_CONNECTION_FAILURE_REQUEST_ID"
        }

        override val requestId: String = RCU_CONNECTION_FAILURE_REQUEST_ID
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // The install action is the only option offered; by default onInstallClicked does
            // nothing, so a caller must supply it for the button to have an effect.
            val actions = listOf(
                ErrorNotificationOption(
                    Strings.RCU_INSTALL_FIND_MY_REMOTE_ACTION,
                    onInstallClicked
                )
            )
            // The show flag is passed through, so the same event type can both raise and withdraw
            // this notification under the shared request id.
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
            // Called without an actions argument, so the default of manageSoloError applies; the
            // message auto-dismisses after 15000 ms (15 s).
            return manageSoloError(
                currentState,
                true,
                Strings.MACOS_STARTUP_ITEM_MESSAGE,
                requestId,
                15000L,
            )
        }
    }
}
