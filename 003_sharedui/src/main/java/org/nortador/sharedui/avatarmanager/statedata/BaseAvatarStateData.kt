package org.nortador.sharedui.avatarmanager.statedata

import org.nortador.sharedui.avatarmanager.state.BaseAvatarState

/**
 * Value marking state data that should not be dismissed
 */
public const val NON_DISMISSIBLE: Long = -1L

/**
 * Base avatar state data that is common to any client
 *
 * @param avatarState Current [BaseAvatarState]
 * @param nortadorTranscript Text to be rendered in the transcription area
 * @param disambiguationList List of [DisambiguationItem]s to be presented on disambiguation mode
 * @param errorList List of [ErrorNotificationItem]
 * @param userTranscript User transcript to eventually be rendered in the transcription area
 * @param dismissAfter Dismissal time in milliseconds for _this specific state data_
 * @param requestId Unique ID representing the current request being registered to the client
 * @param icon [IconType] to be rendered together with the [nortadorTranscript], if not null
 * @param options List of [NortadorOption] to be presented below the [nortadorTranscript], if not empty
 * @param transcriptionClickAction Optional callback to be invoked when the transcription is clicked
 */
public data class BaseAvatarStateData(
    val avatarState: BaseAvatarState,
    val nortadorTranscript: String,
    val disambiguationList: List<DisambiguationItem>,
    val errorList: List<ErrorNotificationItem>,
    val userTranscript: String,
    val dismissAfter: Long,
    val requestId: String,
    val icon: IconType? = null,
    val options: List<NortadorOption> = emptyList(),
    val transcriptionClickAction: (() -> Unit)? = null
)
