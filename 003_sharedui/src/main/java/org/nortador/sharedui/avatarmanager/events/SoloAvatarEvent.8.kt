package org.nortador.sharedui.avatarmanager.events

import java.util.UUID
import org.jetbrains.annotations.VisibleForTesting
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage

sealed interface SoloAvatarEvent : BaseAvatarEvent {
    data class IgnoredButtonPressedLoggedOut(private val openLoginPage: OpenLoginPage) : SoloAvatarEvent {
        /**
         * A fresh UUID is drawn per instance, so each press gets its own requestId. It is declared
         * in the body, so equals and hashCode compare only openLoginPage.
         */
        override val requestId = "RCU_IGNORE_${UUID.randomUUID()}"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            manageSoloError(
                currentState = currentState,
                isError = true,
                message = Strings.RCU_INACTIVE_NO_LOGIN,
                requestId = requestId,
                dismissAfter = 5000,
                errorNotificationOptions = listOf(ErrorNotificationOption(text = Strings.LOG_IN, action = { openLoginPage() }))
            )
    }

    data object IgnoredButtonPressedInvalidSubscription : SoloAvatarEvent {
        /**
         * As a data object this has one instance, so the UUID is drawn once and every press reuses
         * the same requestId for the life of the process.
         */
        override val requestId = "RCU_IGNORE_${UUID.randomUUID()}"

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

        /**
         * Every instance shares this fixed id, so a hiding event (show = false) and a showing one
         * carry the same requestId.
         */
        override val requestId = ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val errorOptions = when {
                // The restart button is offered only when a callback is supplied. Otherwise the
                // notification has no actions.
                onRestartClicked != null -> listOf(ErrorNotificationOption(
                    text = Strings.ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_BUTTON,
                    action = onRestartClicked))
                else -> emptyList()
            }

            // When show is false, isError is false. errorRestarting only chooses between the
            // reminder text and the restart-failed text.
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

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            manageSoloError(
                currentState = currentState,
                isError = true,
                message = Strings.RESTART_FAILED_MESSAGE,
                requestId = requestId,
                dismissAfter = -1
            )
    }

    companion object {
        /**
         * Unlike the constants below, this value is not built from the multiplier.
         */
        const val DISMISS_AFTER_MS = 8000L
        private const val DISMISS_AFTER_MULTIPLIER = 10L

        /**
         * These are Long because the multiplier is Long. Each value is the index times 10, so WIFI
         * is 0, DONGLE 10, BE 20, ACCESSIBILITY 30 and INVALID_SUBSCRIPTION 40.
         */
        const val WIFI_NOTIFICATION_DISMISS_AFTER_MS = 0 * DISMISS_AFTER_MULTIPLIER
        const val DONGLE_MISSING_NOTIFICATION_DISMISS_AFTER_MS = 1 * DISMISS_AFTER_MULTIPLIER
        const val BE_MISSING_NOTIFICATION_DISMISS_AFTER_MS = 2 * DISMISS_AFTER_MULTIPLIER
        const val ACCESSIBILITY_NOTIFICATION_DISMISS_AFTER_MS = 3 * DISMISS_AFTER_MULTIPLIER
        const val INVALID_SUBSCRIPTION_DISMISS_AFTER_MS = 4 * DISMISS_AFTER_MULTIPLIER

        /**
         * These use the same multiplier with larger bases: 803 * 10 = 8030, 1603 * 10 = 16030 and
         * 2403 * 10 = 24030.
         */
        const val LOG_IN_NOTIFICATION_DISMISS_AFTER_MS = 803 * DISMISS_AFTER_MULTIPLIER
        const val MIC_NOT_DETECTED_DISMISS_AFTER_MS = 1603 * DISMISS_AFTER_MULTIPLIER
        const val MIC_PERMISSIONS_NOT_GRANTED_DISMISS_AFTER_MS = 2403 * DISMISS_AFTER_MULTIPLIER
    }
}
