/*
 * Turns avatar events into the next avatar display state: each event reads the current avatarState
 * and returns new AvatarStateData, built with copyFor from a copy of baseAvatarStateData in which
 * only the named fields change. A state that an event does not list comes back unchanged, so the
 * same event can move the avatar from one state and do nothing in another. The stored requestId
 * links the steps of one request: a transcript event stores it, and a later cloud response or
 * error advances the transcript view only when its id matches. Several events hand their work to
 * ClearToIdle or ClearToHidden, and produceState wraps nextState in a flow.
 */
package org.nortador.sharedui.avatarmanager.events

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.nortador.sharedui.avatarmanager.AvatarTimeProvider
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarCloudNotification
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarCloudResponse
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarCloudResponseDisambiguation
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarContextualSuggestion
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarContextualSuggestionDisambiguation
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarErrorNotification
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarErrorResponse
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarHidden
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarIdle
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarListening
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarLocalDisambiguation
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarRecommendation
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.AvatarUserTranscript
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.DisambiguationItem
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationItem
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.IconType
import org.nortador.sharedui.avatarmanager.statedata.NON_DISMISSIBLE
import org.nortador.sharedui.avatarmanager.statedata.NortadorOption

/**
 * This class represents those events which modify the Avatar state
 */
sealed interface BaseAvatarEvent {
    /**
     * Ties an event to one request. The cloud response and error events compare it with the stored
     * requestId, and the id-less events use an empty string, which the isNotEmpty check keeps from
     * ever matching.
     */
    val requestId: String

    object ClearToIdle: BaseAvatarEvent {
        override val requestId: String = ""
        override fun nextState(currentState: AvatarStateData): AvatarStateData {
            // Works from any state. Fields left out of copy, such as userTranscript,
            // nortadorTranscript and disambiguationList, keep their old values. The stored
            // requestId is reset to this object's empty id, so a late cloud response for the old
            // request can no longer match.
            return currentState.copyFor(
                currentState.baseAvatarStateData.copy(
                    avatarState = AvatarIdle,
                    errorList = emptyList(),
                    dismissAfter = 10000L,
                    requestId = requestId
                )
            )
        }
    }

    object ClearToHidden : BaseAvatarEvent {
        override val requestId: String = ""

        /**
         * Like ClearToIdle, but it goes to AvatarHidden with dismissAfter -1, so no timeout is
         * set. OverlayButtonPressed, BackButtonPressed and DisambiguationSwipeEscaped all use it
         * to close a disambiguation list.
         */
        override fun nextState(currentState: AvatarStateData): AvatarStateData {
            return currentState.copyFor(
                currentState.baseAvatarStateData.copy(
                    avatarState = AvatarHidden,
                    errorList = emptyList(),
                    dismissAfter = -1L,
                    requestId = requestId
                )
            )
        }
    }

    /**
     * Dispatched when the user transcript is received
     */
    data class UserTranscriptReceived(
        val userTranscript: String,
        override val requestId: String = ""
    ) : BaseAvatarEvent {
        /**
         * Stores the event's requestId, which a later CloudResponseReceived or
         * CloudErrorResponseReceived must match to leave AvatarUserTranscript.
         */
        override fun nextState(currentState: AvatarStateData): AvatarStateData {
            // Only the listed states accept a new transcript. Hidden, responses, notifications and
            // errors ignore it. ReceiveRequest clears some of those states to idle, so it must run
            // before this event for them.
            return when (currentState.baseAvatarStateData.avatarState) {
                is AvatarIdle,
                is AvatarListening,
                is AvatarContextualSuggestionDisambiguation,
                is AvatarUserTranscript,
                is AvatarCloudResponseDisambiguation,
                is AvatarLocalDisambiguation -> {
                    return currentState.copyFor(
                        currentState.baseAvatarStateData.copy(
                            avatarState = AvatarUserTranscript,
                            errorList = emptyList(),
                            userTranscript = userTranscript,
                            dismissAfter = 5000L,
                            requestId = requestId
                        )
                    )
                }
                else -> currentState
            }
        }
    }

    /**
     * Its default dismissAfter of -1 does not mean "never". Any value that is not above zero is
     * replaced by a timeout chosen per state below.
     */
    data class CloudResponseReceived(
        val cloudResponse: String,
        val disambiguationList: List<DisambiguationItem> = emptyList(),
        override val requestId: String = "",
        val dismissAfter: Long = -1L,
    ) : BaseAvatarEvent {
        override fun nextState(currentState: AvatarStateData): AvatarStateData {
            val isDisambiguation = disambiguationList.isNotEmpty()
            // Requires a non-empty stored id. After ClearToIdle or an error notification resets
            // the id to empty, no response can match until a new transcript stores one.
            val isMatchRequestId = currentState.baseAvatarStateData.requestId.isNotEmpty() &&
                    currentState.baseAvatarStateData.requestId == requestId
            return when (currentState.baseAvatarStateData.avatarState) {
                is AvatarUserTranscript -> {
                    // A response for another or older request is dropped, so it cannot overwrite
                    // the transcript of the current one.
                    if (isMatchRequestId) {
                        // Does not rewrite requestId or clear errorList. Only the state, the
                        // response text, the list and the timeout change.
                        currentState.copyFor(
                            currentState.baseAvatarStateData.copy(
                                avatarState = if (isDisambiguation) {
                                    AvatarCloudResponseDisambiguation
                                } else {
                                    AvatarCloudResponse
                                },
                                nortadorTranscript = cloudResponse,
                                disambiguationList = disambiguationList,
                                dismissAfter = if (dismissAfter > 0) {
                                    dismissAfter
                                } else if (isDisambiguation) {
                                    30000L
                                } else {
                                    5000L
                                }
                            )
                        )
                    } else {
                        currentState
                    }
                }
                is AvatarIdle,
                is AvatarContextualSuggestion,
                is AvatarHidden -> {
                    // Here the requestId is not checked at all. A response that arrives while
                    // idle, hidden or already showing a suggestion is shown as a contextual
                    // suggestion, with a non-disambiguation default of 10000 instead of 5000.
                    currentState.copyFor(
                        currentState.baseAvatarStateData.copy(
                            avatarState = if (isDisambiguation) {
                                AvatarContextualSuggestionDisambiguation
                            } else {
                                AvatarContextualSuggestion
                            },
                            nortadorTranscript = cloudResponse,
                            disambiguationList = disambiguationList,
                            dismissAfter = if (dismissAfter > 0) {
                                dismissAfter
                            } else if (isDisambiguation) {
                                30000L
                            } else {
                                10000L
                            }
                        )
                    )
                }
                else -> currentState
            }
        }
    }

    /**
     * Local response event
     */
    data class SpotlightResponseReceived(
        val transcription: String,
        val disambiguationList: List<DisambiguationItem>,
        override val requestId: String = ""
    ) : BaseAvatarEvent {
        /**
         * The when has only an else branch, so every current state is replaced by the local
         * disambiguation list. dismissAfter -1 sets no timeout; the list stays until a button,
         * swipe or AudioListeningStopped event closes it.
         */
        override fun nextState(currentState: AvatarStateData): AvatarStateData {
            return when (currentState.baseAvatarStateData.avatarState) {
                else -> {
                    currentState.copyFor(
                        currentState.baseAvatarStateData.copy(
                            avatarState = AvatarLocalDisambiguation,
                            nortadorTranscript = transcription,
                            disambiguationList = disambiguationList,
                            dismissAfter = -1L
                        )
                    )
                }
            }
        }
    }

    data class ClearErrorRequestReceived(
        override val requestId: String
    ) : BaseAvatarEvent {
        /**
         * Removes every error item whose errorRequestId equals this id, including duplicates.
         * avatarState stays AvatarErrorNotification even when the list becomes empty.
         */
        override fun nextState(currentState: AvatarStateData): AvatarStateData {
            return when (currentState.baseAvatarStateData.avatarState) {
                is AvatarErrorNotification -> {
                    currentState.copyFor(
                        currentState.baseAvatarStateData.copy(
                            errorList = currentState.baseAvatarStateData.errorList.filter {
                                it.errorRequestId != requestId
                            }
                        )
                    )
                }
                else -> currentState
            }
        }
    }

    data class ClearErrorIdRequestReceived(
        val errorId: Long
    ) : BaseAvatarEvent {
        override val requestId: String = ""

        /**
         * Removes by errorId instead of requestId, so it targets the single item whose id equals
         * errorId. Outside AvatarErrorNotification the event is ignored.
         */
        override fun nextState(currentState: AvatarStateData): AvatarStateData {
            return when (currentState.baseAvatarStateData.avatarState) {
                is AvatarErrorNotification -> {
                    currentState.copyFor(
                        currentState.baseAvatarStateData.copy(
                            errorList = currentState.baseAvatarStateData.errorList.filter {
                                it.errorId != errorId
                            }
                        )
                    )
                }
                else -> currentState
            }
        }
    }

    /**
     * dismissAfter serves two roles: the timeout of an error response in the transcript path, and
     * the per-item deadline of an error notification in the other paths.
     */
    data class CloudErrorResponseReceived(
        val errorMessage: String,
        override val requestId: String = "",
        val dismissAfter: Long = 10000L,
        val errorNotificationOptions: List<ErrorNotificationOption> = emptyList()
    ) : BaseAvatarEvent {
        override fun nextState(currentState: AvatarStateData): AvatarStateData {
            // Computed the same way as in CloudResponseReceived. An empty stored id never matches,
            // so the transcript path needs a stored request.
            val isMatchRequestId = currentState.baseAvatarStateData.requestId.isNotEmpty() &&
                    currentState.baseAvatarStateData.requestId == requestId
            return when (currentState.baseAvatarStateData.avatarState) {
                is AvatarUserTranscript -> {
                    // An error for another request leaves the transcript showing.
                    if (isMatchRequestId) {
                        currentState.copyFor(
                            currentState.baseAvatarStateData.copy(
                                avatarState = AvatarErrorResponse,
                                nortadorTranscript = errorMessage,
                                errorList = emptyList(),
                                dismissAfter = dismissAfter,
                                requestId = requestId
                            )
                        )
                    } else {
                        currentState
                    }
                }
                is AvatarIdle,
                is AvatarContextualSuggestion,
                is AvatarHidden,
                is AvatarCloudResponse -> {
                    // reset error notifications, put only current received
                    currentState.copyFor(
                        currentState.baseAvatarStateData.copy(
                            avatarState = AvatarErrorNotification,
                            nortadorTranscript = "",
                            errorList = listOf(
                                createErrorNotificationItem(
                                    errorMessage = errorMessage,
                                    requestId = requestId,
                                    dismissAfter = dismissAfter,
                                    errorNotificationOptions = errorNotificationOptions
                                )
                            ),
                            userTranscript = "",
                            dismissAfter = -1L,
                            requestId =  ""
                        )
                    )
                }
                is AvatarErrorNotification -> {
                    // The new item goes first, and distinctBy keeps the first of each
                    // errorRequestId. For example, the list [A(r1), B(r2)] plus a new C(r1) gives
                    // [C, A, B], then [C, B], so the newest error replaces older ones of the same
                    // request. Errors with equal ids, including empty ones, collapse to one.
                    currentState.copyFor(
                        currentState.baseAvatarStateData.copy(
                            avatarState = AvatarErrorNotification,
                            errorList = (listOf(
                                createErrorNotificationItem(
                                    errorMessage = errorMessage,
                                    requestId = requestId,
                                    dismissAfter = dismissAfter,
                                    errorNotificationOptions = errorNotificationOptions
                                )
                            ) + currentState.baseAvatarStateData.errorList).distinctBy { it.errorRequestId }
                        )
                    )
                }
                else -> currentState
            }
        }

        /**
         * Creates error notification item from the provided data.
         * A dismissAfter of -1 means the item is never dismissed automatically.
         */
        private fun createErrorNotificationItem(
            errorMessage: String,
            requestId: String,
            dismissAfter: Long,
            errorNotificationOptions: List<ErrorNotificationOption> = emptyList()
        ): ErrorNotificationItem {
            // Read once, so errorId and dismissAt are built from the same instant.
            val currentTimeMs = AvatarTimeProvider.currentTimeInMs
            // For example, a time of 50000 ms with dismissAfter 10000 gives dismissAt 60000.
            // errorId adds the requestId hash to that same time.
            return ErrorNotificationItem(
                errorMessage = errorMessage,
                errorRequestId = requestId,
                errorId = currentTimeMs + requestId.hashCode(),
                dismissAt = if (dismissAfter == NON_DISMISSIBLE) {
                    NON_DISMISSIBLE
                } else {
                    // Only NON_DISMISSIBLE is treated as never dismissed; any other value,
                    // including zero, becomes an absolute deadline.
                    currentTimeMs + dismissAfter
                },
                errorNotificationOptions = errorNotificationOptions
            )
        }
    }

    data class CloudNotificationReceived(
        val message: String,
        override val requestId: String = "",
        val dismissAfter: Long = 10000L,
        val icon: IconType? = null,
        val options: List<NortadorOption> = emptyList()
    ) : BaseAvatarEvent {
        /**
         * Replaces the text, icon and options of any listed state, including an earlier cloud
         * notification. errorList and userTranscript are left as they were. Listening and
         * disambiguation states ignore the notification, so it cannot interrupt them.
         */
        override fun nextState(currentState: AvatarStateData): AvatarStateData {
            return when (currentState.baseAvatarStateData.avatarState) {
                is AvatarIdle,
                is AvatarHidden,
                is AvatarErrorNotification,
                is AvatarUserTranscript,
                is AvatarCloudResponse,
                is AvatarContextualSuggestion,
                is AvatarCloudNotification -> {
                    currentState.copyFor(
                        currentState.baseAvatarStateData.copy(
                            avatarState = AvatarCloudNotification,
                            nortadorTranscript = message,
                            dismissAfter = dismissAfter,
                            requestId = requestId,
                            icon = icon,
                            options = options,
                        )
                    )
                }
                else -> currentState
            }
        }
    }

    // State Associated events
    object AudioListeningStarted : BaseAvatarEvent {
        override val requestId: String = ""
        /**
         * An open disambiguation list is kept, so listening does not replace it. Any other state,
         * hidden and error notification included, switches to listening with no timeout. errorList
         * is not cleared.
         */
        override fun nextState(currentState: AvatarStateData): AvatarStateData {
            return when (currentState.baseAvatarStateData.avatarState) {
                is AvatarListening,
                is AvatarContextualSuggestionDisambiguation,
                is AvatarCloudResponseDisambiguation,
                is AvatarLocalDisambiguation -> currentState
                else -> currentState.copyFor(
                    currentState.baseAvatarStateData.copy(
                        avatarState = AvatarListening,
                        dismissAfter = -1L
                    )
                )
            }
        }
    }

    object AudioListeningStopped : BaseAvatarEvent {
        override val requestId: String = ""
        /**
         * Goes to idle only while listening or choosing from a list. If a transcript or response
         * is already showing, stopping the audio leaves it in place.
         */
        override fun nextState(currentState: AvatarStateData): AvatarStateData {
            return when (currentState.baseAvatarStateData.avatarState) {
                is AvatarListening,
                is AvatarCloudResponseDisambiguation,
                is AvatarContextualSuggestionDisambiguation,
                is AvatarLocalDisambiguation -> ClearToIdle.nextState(currentState)
                else -> currentState
            }
        }
    }

    // UI Associated Events

    object XioBallPressed : BaseAvatarEvent {
        /**
         * Leaves the state unchanged, so produceState still emits the current state once.
         */
        override val requestId: String = ""
        override fun nextState(currentState: AvatarStateData): AvatarStateData {
            return currentState
        }
    }

    object OverlayButtonPressed : BaseAvatarEvent {
        override val requestId: String = ""
        override fun nextState(currentState: AvatarStateData): AvatarStateData {
            // Closes only the three disambiguation states. Every other state is returned as is.
            return when(currentState.baseAvatarStateData.avatarState) {
                is AvatarLocalDisambiguation,
                is AvatarCloudResponseDisambiguation,
                is AvatarContextualSuggestionDisambiguation -> ClearToHidden.nextState(currentState)
                else -> currentState
            }
        }
    }

    object BackButtonPressed : BaseAvatarEvent {
        override val requestId: String = ""
        override fun nextState(currentState: AvatarStateData): AvatarStateData {
            // Handles the same states and gives the same result as OverlayButtonPressed.
            return when(currentState.baseAvatarStateData.avatarState) {
                is AvatarLocalDisambiguation,
                is AvatarCloudResponseDisambiguation,
                is AvatarContextualSuggestionDisambiguation -> ClearToHidden.nextState(currentState)
                else -> currentState
            }
        }
    }

    object DisambiguationSwipeEscaped : BaseAvatarEvent {
        override val requestId: String = ""
        override fun nextState(currentState: AvatarStateData): AvatarStateData {
            // Escaping a disambiguation list closes it to hidden, like the back button.
            return when(currentState.baseAvatarStateData.avatarState) {
                is AvatarLocalDisambiguation,
                is AvatarCloudResponseDisambiguation,
                is AvatarContextualSuggestionDisambiguation -> ClearToHidden.nextState(currentState)
                else -> currentState
            }
        }
    }

    /**
     * A remote button press starts a new request: a response, suggestion, notification or
     * recommendation still shown is cleared to idle, so the new transcript can replace it.
     */
    object ReceiveRequest : BaseAvatarEvent {
        override val requestId: String = ""
        override fun nextState(currentState: AvatarStateData): AvatarStateData {
            // Error notifications, hidden, listening and transcript states are not listed, so they
            // pass through unchanged.
            return when(currentState.baseAvatarStateData.avatarState) {
                is AvatarCloudResponse,
                is AvatarContextualSuggestion,
                is AvatarCloudNotification,
                is AvatarRecommendation,
                is AvatarErrorResponse -> ClearToIdle.nextState(currentState)
                else -> currentState
            }
        }
    }

    /**
     * Produces [AvatarStateData] which the avatar needs to show
     */
    fun nextState(currentState: AvatarStateData): AvatarStateData = currentState

    /**
     * Produces flow of [AvatarStateData] which avatar needs to consume
     */
    fun produceState(currentState: AvatarStateData): Flow<AvatarStateData> =
        flow { emit(nextState(currentState)) }
}
