package org.nortador.sharedui.avatarmanager.events

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationItem
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendation

sealed interface SoloAvatarEvent: BaseAvatarEvent {

    override fun nextState(currentState: AvatarStateData): AvatarStateData {
        // Casts without checking; a solo event applied to any other state data throws
        // ClassCastException.
        return nextStateSolo(currentState as SoloAvatarStateData)
    }

    fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
        return currentState
    }

    override fun produceState(currentState: AvatarStateData): Flow<AvatarStateData> {
        return produceStateSolo(currentState as SoloAvatarStateData)
    }

    /**
     * The default flow completes without emitting, so events that don't override this produce no
     * extra states.
     */
    fun produceStateSolo(currentState: SoloAvatarStateData): Flow<SoloAvatarStateData> = flow {
        return@flow
    }

    fun manageSoloError(
        currentState: SoloAvatarStateData,
        isError: Boolean,
        message: String,
        requestId: String,
        dismissAfter: Long = 10_000L,
        errorNotificationOptions: List<ErrorNotificationOption> = listOf()
    ): SoloAvatarStateData {
        // Both branches run a full event's nextState, and the cast back is safe only because that
        // event's transition keeps the solo state type it was given.
        return (if (isError) CloudErrorResponseReceived(
            message, requestId, dismissAfter = dismissAfter,
            errorNotificationOptions = errorNotificationOptions
        ).nextState(
            currentState
        ) else ClearErrorRequestReceived(requestId = requestId).nextState(
            currentState
        )) as SoloAvatarStateData
    }

    fun microphoneIsNotDetectedOrNull(
        state: SoloAvatarStateData,
        current: Long,
        openHelpFunction: () -> Unit
    ): ErrorNotificationItem? =
        if (!state.microphoneIsConnected) {
            ErrorNotificationItem(
                message = Strings.MIC_NOT_DETECTED,
                requestId = "MICROPHONE_NOT_CONNECTED_REQUEST_ID",
                priority = (current + ("MICROPHONE_NOT_CONNECTED_REQUEST_ID").hashCode()),
                dismissAt = current + DISMISS_AFTER_MS + MIC_NOT_DETECTED_DISMISS_AFTER_MS,
                errorNotificationOptions = listOf(
                    ErrorNotificationOption(
                        label = Strings.GET_HELP,
                        onClickAction = openHelpFunction
                    )
                )
            )
        } else {
            null
        }

    companion object {
        const val DISMISS_AFTER_MS: Long = 8_000L
        /**
         * Smaller values than the others in this block, which are millisecond durations.
         */
        const val WIFI_NOTIFICATION_DISMISS_AFTER_MS: Long = 0L
        const val DONGLE_MISSING_NOTIFICATION_DISMISS_AFTER_MS: Long = 10L
        const val BE_MISSING_NOTIFICATION_DISMISS_AFTER_MS: Long = 20L
        const val ACCESSIBILITY_NOTIFICATION_DISMISS_AFTER_MS: Long = 30L
        const val INVALID_SUBSCRIPTION_DISMISS_AFTER_MS: Long = 40L
        const val LOG_IN_NOTIFICATION_DISMISS_AFTER_MS: Long = 8030L
        /**
         * Equals DISMISS_AFTER_MS plus LOG_IN_NOTIFICATION_DISMISS_AFTER_MS; the microphone item
         * adds DISMISS_AFTER_MS again, so it lasts 8000 + 16030 = 24030 ms from current.
         */
        const val MIC_NOT_DETECTED_DISMISS_AFTER_MS: Long = 16030L
        const val MIC_PERMISSIONS_NOT_GRANTED_DISMISS_AFTER_MS: Long = 24030L
    }

    data class SoloUsageRecommendationReceived(
        val usageRecommendation: UsageRecommendation,
        val onClickAction: (() -> Unit)? = null,
        val dismissAfter: Long = 10_000L
    ) : SoloAvatarEvent {

        /**
         * An empty id means this event matches no request-specific error or clear.
         */
        override val requestId: String
            get() = ""

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            return when {
                // With the toolbar hidden the recommendation is dropped, not queued.
                !currentState.isToolbarVisible -> {
                    currentState
                }

                // A recommendation may only replace a hidden or idle avatar; any active state,
                // such as an error or a response, is left untouched.
                currentState.baseAvatarStateData.avatarState != BaseAvatarState.AvatarHidden &&
                        currentState.baseAvatarStateData.avatarState != BaseAvatarState.AvatarIdle -> {
                    currentState
                }

                else -> {
                    currentState.copy(
                        baseAvatarStateData = currentState
                            .baseAvatarStateData
                            .copy(
                                avatarState = BaseAvatarState.AvatarRecommendation,
                                message = usageRecommendation.recommendationText,
                                onClickAction = onClickAction,
                                dismissAfter = dismissAfter
                            )
                    )
                }
            }
        }
    }

    data class DongleConnectionStatusChanged(
        val message: String,
        val isConnected: Boolean,
        val dismissAfter: Long = 10_000L
    ) : SoloAvatarEvent {
        override val requestId: String
            get() = DONGLE_ERROR_REQUEST_ID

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
}
