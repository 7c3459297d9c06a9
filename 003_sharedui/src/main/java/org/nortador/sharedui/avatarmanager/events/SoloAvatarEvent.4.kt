package org.nortador.sharedui.avatarmanager.events

import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.res.Strings

/**
 * Events of the solo avatar. Each one updates the solo state and shows or clears its error
 * notification through manageSoloError.
 */
sealed interface SoloAvatarEvent : BaseAvatarEvent {

    data class AccessibilityPermissionsHasChanged(
        val message: String,
        val accessibilityPermissionsAreGranted: Boolean,
        val dismissAfter: Long = -1,
        val openAccessibilitySettingsFunction: () -> Unit
    ) : SoloAvatarEvent {

        /**
         * Kept equal to ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID so callers can use the
         * constant to find or clear this notification; the two strings must change together.
         */
        override val requestId: String = "ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val tempState = currentState.copy(
                areAccessibilityPermissionsGranted = accessibilityPermissionsAreGranted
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
     * dismissAfter defaults to -1 here, unlike the battery event, and is passed to manageSoloError
     * unchanged.
     */
    data class UsbAccessAvailabilityHasChanged(
        val message: String,
        val isUsbAccessAvailable: Boolean,
        val dismissAfter: Long = -1
    ) : SoloAvatarEvent {

        /**
         * Must match USB_ACCESS_AVAILABILITY_REQUEST_ID; the literal is repeated rather than
         * referenced, so edit both.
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
     * dismissAfter defaults to 8_000, the only positive default among these events.
     */
    data class BatteryLowLevelHasChanged(
        val message: String,
        val isBatteryLevelEnough: Boolean,
        val dismissAfter: Long = 8_000
    ) : SoloAvatarEvent {

        /**
         * Must match BATTERY_LOW_LEVEL_REQUEST_ID; edit both strings together.
         */
        override val requestId: String = "BATTERY_LOW_LEVEL_REQUEST_ID"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val tempState = currentState.copy(
                isBatteryLevelEnough = isBatteryLevelEnough
            )
            return manageSoloError(tempState, !isBatteryLevelEnough, message, requestId, dismissAfter)
        }

        companion object {
            const val BATTERY_LOW_LEVEL_REQUEST_ID = "BATTERY_LOW_LEVEL_REQUEST_ID"
        }
    }
}
