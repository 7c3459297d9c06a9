/*
 * Shows the avatar as five overlapping child views, all pinned 16 px from the top-right corner,
 * and keeps their content and size in step with the avatar state. changeState keeps the previous
 * state, refreshes the error pane, rewrites each child through adjustViews, hands the old and new
 * states to AvatarTransitionManager and then reports the new container height. Whenever a child
 * resizes, relayout measures the pane and passes width and height to onResizeRequest. Width is the
 * widest child and height is the larger of a view-based and a state-based estimate, each plus a 16
 * px margin.
 */
package org.nortador.sharedui.fxviews.avatar

import javafx.scene.layout.AnchorPane
import javafx.scene.layout.Background
import javafx.scene.layout.Region
import kotlin.math.max
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.DisambiguationItem
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.fxviews.anims.AvatarTransitionManager
import org.nortador.sharedui.fxviews.utils.SoloMeasurable
import org.nortador.sharedui.fxviews.utils.calculateHeight
import org.nortador.sharedui.fxviews.utils.calculateWidth
import org.nortador.sharedui.utils.onClick
import org.nortador.sharedui.utils.onEscapeClick

class AvatarViewPane(
    private val onResizeRequest: (Double, Double) -> Unit,
    private val willContainerHeightChange: (Double) -> Unit
) : AnchorPane(), SoloMeasurable {

    /**
     * Starts as AvatarHidden. It is read by calculateHeightBasedOnState and becomes the "from"
     * state of the next transition.
     */
    private var avatarState: BaseAvatarState = BaseAvatarState.AvatarHidden

    private val xioBall = XioBall()
    private val transcript = Transcript()
    private val userTranscript = UserTranscript()
    private val disambiguationPane = DisambiguationPane()
    /**
     * The error pane calls back into relayout so the owner gets a new size when its content
     * changes.
     */
    private val errorPane = ErrorPane { relayout() }
    private val avatarTransitionManager: AvatarTransitionManager

    var listener: AvatarListener? = null

    /**
     * Non-null only while the state is AvatarRecommendation (see setRecommendation). A transcript
     * click in any other state does nothing.
     */
    private var transcriptClickAction: (() -> Unit)? = null



    init {
        xioBall.onClick {
            listener?.onXioBallClick()
        }
        transcript.onClick { transcriptClickAction?.invoke() }

        // Every child gets the same top and right anchors, so they overlap in one corner. This is
        // why the width takes a maximum rather than a sum.
        setTopAnchor(xioBall, 16.0)
        setRightAnchor(xioBall, 16.0)

        setTopAnchor(errorPane, 16.0)
        setRightAnchor(errorPane, 16.0)

        setTopAnchor(transcript, 16.0)
        setRightAnchor(transcript, 16.0)

        setTopAnchor(userTranscript, 16.0)
        setRightAnchor(userTranscript, 16.0)

        setTopAnchor(disambiguationPane, 16.0)
        setRightAnchor(disambiguationPane, 16.0)

        background = Background.EMPTY

        // Only the text views start hidden. The error pane's visibility is set on each
        // changeState.
        transcript.isVisible = false
        userTranscript.isVisible = false
        disambiguationPane.isVisible = false

        // In JavaFX, later children paint on top, so errorPane is topmost and disambiguationPane
        // is at the bottom.
        children.addAll(disambiguationPane, transcript, xioBall, userTranscript, errorPane)

        // Built from the same child instances that were just added, so its animations act on the
        // views that are on screen.
        avatarTransitionManager = AvatarTransitionManager(
            xioBall,
            transcript,
            userTranscript,
            disambiguationPane
        )

        // Resize requests from animations and width changes of the transcript and error pane all
        // go through relayout.
        avatarTransitionManager.resizeRequestListener = {
            relayout()
        }

        transcript.widthProperty().addListener { _, _, _ ->
            relayout()
        }

        errorPane.widthProperty().addListener { _, _, _ ->
            relayout()
        }

        disambiguationPane.onEscapeClick {
            listener?.onDisambiguationEscapeClick()
        }

        errorPane.onCloseErrorClicked = { id ->
            listener?.onErrorCloseClicked(id)
        }
    }

    override val calculatedWidth: Double
        get() = calculateWidthInternal()

    override val calculatedHeight: Double
        get() = calculateHeightInternal()

    /**
     * Calls layout() first so the children's computed sizes reflect their current content before
     * measuring. Without it, the reported height can lag one change behind.
     */
    internal fun relayout() {
        layout() // layout ensures accurate prefHeight (calculatedHeight)
        onResizeRequest.invoke(
            calculatedWidth,
            calculatedHeight
        )
    }

    /**
     * Example: child widths 300, 0, 348, 64 and 0 give 348 + 16 = 364. If every child measures 0,
     * the result is 0 with no margin.
     */
    private fun calculateWidthInternal(): Double {
        // find the maximum width, because we don't want child view widths
        // to add to each other since they can overlap
        val childrenWidths = listOf(
            transcript,
            userTranscript,
            disambiguationPane,
            xioBall,
            errorPane
        ).map { it.calculateWidth() }

        // The list always has five entries, so the maximum exists.
        val widthCalculated = childrenWidths.max()!!

        val spacing = if (widthCalculated == 0.0) {
            0.0
        } else {
            16.0
        }

        return widthCalculated + spacing
    }

    /**
     * Example: a view estimate of 200 and a state estimate of 230 give 230 + 16 = 246. If both are
     * 0, the result is 0.
     */
    private fun calculateHeightInternal(): Double {
        val heightCalculated = max(
            calculateHeightBasedOnView(),
            calculateHeightBasedOnState()
        )

        val spacing = if (heightCalculated == 0.0) {
            0.0
        } else {
            16.0
        }

        return heightCalculated + spacing
    }

    private fun calculateHeightBasedOnView(): Double {
        val xioBallH = xioBall.calculateHeight()

        val disambiguationHeight = disambiguationPane.calculateHeight()
        val transcriptHeight = transcript.calculateHeight()
        val userTranscriptHeight = userTranscript.calculateHeight()
        val errorPaneHeight = errorPane.calculateHeight()

        // The candidates are single views plus two stacks: transcript over user transcript, and
        // disambiguation over user transcript. In both stacks the user transcript is measured with
        // a 16.0 argument. The tallest candidate wins.
        val ds = listOf(
            xioBallH,
            transcriptHeight,
            userTranscriptHeight,
            transcriptHeight + userTranscript.calculateHeight(16.0),
            disambiguationHeight + userTranscript.calculateHeight(16.0),
            disambiguationHeight,
            errorPaneHeight
        )

        return ds.max()!!
    }

    /**
     * Response states stack the transcript and user transcript with a 12 px gap. Disambiguation
     * states stack the user transcript, 12 px and the list. Every other state adds 0, leaving the
     * view-based height to decide.
     */
    private fun calculateHeightBasedOnState(): Double {
        return when (avatarState) {
            is BaseAvatarState.AvatarCloudResponse,
            is BaseAvatarState.AvatarErrorResponse -> {
                transcript.calculateHeight() +
                        userTranscript.calculateHeight() +
                        12.0
            }

            is BaseAvatarState.AvatarCloudResponseDisambiguation,
            is BaseAvatarState.AvatarLocalDisambiguation -> {
                userTranscript.calculateHeight() + 12.0 +
                        disambiguationPane.calculateHeight()
            }

            else -> 0.0
        }
    }

    @Suppress("CyclomaticComplexMethod")
    fun changeState(state: SoloAvatarStateData) {
        // Taken before avatarState is overwritten so animate receives both ends of the transition.
        val fromState = avatarState

        avatarState = state.baseAvatarStateData.avatarState
        // The error list is pushed in every state, but the pane is shown only for
        // AvatarErrorNotification.
        errorPane.setErrorNotifications(state.baseAvatarStateData.errorList)
        errorPane.isVisible = state.baseAvatarStateData.avatarState is BaseAvatarState.AvatarErrorNotification
        // Content is updated before animate runs, so transitions work on the new text and sizes.
        adjustViews(state)
        avatarTransitionManager.animate(fromState, avatarState)
        willContainerHeightChange.invoke(
            calculateAvatarPaneHeight(state)
        )
    }

    /**
     * The getters return null for states that do not use a view. The ?.let calls then skip the
     * setter, so that view keeps its previous content instead of being cleared.
     */
    private fun adjustViews(state: SoloAvatarStateData) {
        setTranscriptSize(state)
        setTranscriptBg(state.baseAvatarStateData.avatarState)
        setRecommendation(state)
        setIcon(state)
        setOptions(state)
        getTranscriptText(state)?.let(transcript::setText)
        getUserTranscript(state)?.let(userTranscript::setUserTranscript)
        getDisambiguationItems(state)?.let(disambiguationPane::setItems)
        // True only for AvatarLocalDisambiguation; every other state turns single-line mode off.
        transcript.setSingleLine(isSingleLine(state))
    }

    private fun setRecommendation(state: SoloAvatarStateData) {
        when (state.baseAvatarStateData.avatarState) {
            // Idle and Hidden leave the right spacing as it was. AvatarRecommendation turns it
            // off, and every other state turns it on.
            BaseAvatarState.AvatarIdle, BaseAvatarState.AvatarHidden -> {
                // no-op. transcription is hidden, can't do anything
            }
            BaseAvatarState.AvatarRecommendation -> {
                transcript.setRightSpacing(false)
            }
            else -> {
                transcript.setRightSpacing(true)
            }
        }

        // The action is replaced every time so a click in a later state never fires an older
        // state's action.
        transcriptClickAction = state.baseAvatarStateData.transcriptionClickAction
            .takeIf { state.baseAvatarStateData.avatarState is BaseAvatarState.AvatarRecommendation }
    }

    private fun setTranscriptSize(state: SoloAvatarStateData) {
        // Disambiguation states pin the transcript to 348 to line up with the list;
        // Region.USE_COMPUTED_SIZE returns it to its content width.
        val size = when (state.baseAvatarStateData.avatarState) {
            is BaseAvatarState.AvatarCloudResponseDisambiguation,
            is BaseAvatarState.AvatarContextualSuggestionDisambiguation,
            is BaseAvatarState.AvatarLocalDisambiguation -> 348.0
            else -> Region.USE_COMPUTED_SIZE
        }
        // Setting min and max to the same value fixes the width whatever the preferred width is.
        transcript.minWidth = size
        transcript.maxWidth = size
    }

    private fun getTranscriptText(state: SoloAvatarStateData): String? {
        // Any state not listed returns null, so the transcript keeps whatever text it last had.
        return when (state.baseAvatarStateData.avatarState) {
            is BaseAvatarState.AvatarCloudResponse,
            is BaseAvatarState.AvatarContextualSuggestion,
            is BaseAvatarState.AvatarContextualSuggestionDisambiguation,
            is BaseAvatarState.AvatarCloudResponseDisambiguation,
            is BaseAvatarState.AvatarLocalDisambiguation,
            is BaseAvatarState.AvatarErrorResponse,
            is BaseAvatarState.AvatarCloudNotification,
            is BaseAvatarState.AvatarRecommendation -> state.baseAvatarStateData.nortadorTranscript
            else -> null
        }
    }

    private fun getUserTranscript(state: SoloAvatarStateData): String? {
        // Same pattern as getTranscriptText: states not listed leave the user transcript
        // unchanged.
        return when (state.baseAvatarStateData.avatarState) {
            is BaseAvatarState.AvatarUserTranscript,
            is BaseAvatarState.AvatarErrorResponse,
            is BaseAvatarState.AvatarCloudResponseDisambiguation,
            is BaseAvatarState.AvatarLocalDisambiguation,
            is BaseAvatarState.AvatarCloudResponse -> state.baseAvatarStateData.userTranscript
            else -> null
        }
    }

    private fun isSingleLine(state: SoloAvatarStateData): Boolean {
        return when (state.baseAvatarStateData.avatarState) {
            is BaseAvatarState.AvatarLocalDisambiguation -> true
            else -> false
        }
    }

    private fun getDisambiguationItems(state: SoloAvatarStateData): List<DisambiguationItem>? {
        // Only the three disambiguation states replace the list. Otherwise the pane keeps its last
        // items.
        return when (state.baseAvatarStateData.avatarState) {
            is BaseAvatarState.AvatarCloudResponseDisambiguation,
            is BaseAvatarState.AvatarContextualSuggestionDisambiguation,
            is BaseAvatarState.AvatarLocalDisambiguation -> state.baseAvatarStateData.disambiguationList
            else -> null
        }
    }

    private fun setTranscriptBg(avatarState: BaseAvatarState) {
        // AvatarCloudNotification gets the error style, the three disambiguation states get the
        // disambiguation style, and any other visible state goes back to the default style.
        when (avatarState) {
            is BaseAvatarState.AvatarIdle,
            is BaseAvatarState.AvatarHidden -> {
                // no-op. transcription is hidden, can't do anything
            }
            is BaseAvatarState.AvatarCloudNotification -> {
                transcript.setStateError()
            }
            is BaseAvatarState.AvatarCloudResponseDisambiguation,
            is BaseAvatarState.AvatarLocalDisambiguation,
            is BaseAvatarState.AvatarContextualSuggestionDisambiguation -> {
                transcript.setStateDisambiguation()
            }
            else -> {
                transcript.setStateDefault()
            }
        }
    }

    private fun setIcon(state: SoloAvatarStateData) {
        // Only AvatarCloudNotification shows the state's icon. Other visible states clear it with
        // null, while Idle and Hidden keep the old icon.
        when (state.baseAvatarStateData.avatarState) {
            is BaseAvatarState.AvatarCloudNotification -> {
                transcript.setIcon(state.baseAvatarStateData.icon)
            }
            is BaseAvatarState.AvatarIdle,
            is BaseAvatarState.AvatarHidden -> {
                // no-op. transcription is hidden, can't do anything
            }
            else -> {
                transcript.setIcon(null)
            }
        }
    }

    private fun setOptions(state: SoloAvatarStateData) {
        // Mirrors setIcon: notification options in AvatarCloudNotification, an empty list in other
        // visible states, and no change for Idle and Hidden.
        when (state.baseAvatarStateData.avatarState) {
            is BaseAvatarState.AvatarCloudNotification -> {
                transcript.setOptions(state.baseAvatarStateData.options)
            }
            is BaseAvatarState.AvatarIdle,
            is BaseAvatarState.AvatarHidden -> {
                // no-op. transcription is hidden, can't do anything
            }
            else -> {
                transcript.setOptions(emptyList())
            }
        }
    }
}
