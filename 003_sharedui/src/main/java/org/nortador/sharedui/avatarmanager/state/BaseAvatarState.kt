/*
 * Lists the closed set of avatar states as singleton objects, so the solo events can compare them
 * with == and a when over them can cover every case.
 */
package org.nortador.sharedui.avatarmanager.state

public sealed interface BaseAvatarState {
    public data object AvatarHidden : BaseAvatarState
    public data object AvatarListening : BaseAvatarState
    public data object AvatarIdle : BaseAvatarState

    // Text
    public data object AvatarUserTranscript :
        BaseAvatarState

    public data object AvatarCloudResponse :
        BaseAvatarState
    public data object AvatarCloudResponseDisambiguation : BaseAvatarState
    public data object AvatarRecommendation :
        BaseAvatarState

    public data object AvatarErrorResponse : BaseAvatarState
    /**
     * Entered by ToolbarVisibilityChanged when rebuilt errors exist, and cleared to hidden when
     * the toolbar hides.
     */
    public data object AvatarErrorNotification : BaseAvatarState
    public data object AvatarCloudNotification : BaseAvatarState

    // Actions
    public data object AvatarContextualSuggestion : BaseAvatarState
    public data object AvatarContextualSuggestionDisambiguation : BaseAvatarState
    public data object AvatarLocalDisambiguation : BaseAvatarState
}
