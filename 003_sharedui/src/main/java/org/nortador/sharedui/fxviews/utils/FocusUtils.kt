/*
 * Turns avatar and widget state streams into one stream of reasons to steal keyboard focus, and
 * brings the app's window forward in a way that depends on the OS. getFocusObservable merges the
 * two sources, each emitting only when its condition turns true, then samples the result every 500
 * ms. The activation functions branch on targetOs: macOS goes through UIHelper, Windows finds the
 * native window by stage title through WindowsWindowManager and logs failures instead of throwing,
 * and Linux does nothing.
 */
package org.nortador.sharedui.fxviews.utils

import javafx.scene.Node
import javafx.stage.Stage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.sample
import mu.KotlinLogging
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.state.SoloAvatarState
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.fxviews.models.WidgetState
import org.nortador.sharedui.utils.SystemOs
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.utils.targetOs
import org.nortador.sharedui.utils.win32.WindowHandle
import org.nortador.sharedui.utils.win32.WindowsWindowManager

private val logger = KotlinLogging.logger { }


/**
 * Requests the focus on the current node whenever the mouse hovers over the view.
 */
fun Node.requestFocusOnHover() {
    // Sets the onMouseEntered property, so it replaces any handler set there before.
    setOnMouseEntered { requestFocus() }
}


// Emits the event each time the selector switches to true
private fun <T> Flow<T>.mapToEvent(
    event: StealFocusReason,
    selector: (T) -> Boolean,
) =
    this
        .map(selector)
        .distinctUntilChanged()
        .filter { it }
        .map { event }

/**
 * A condition that is already true on the first value emits at once; toolbar visibility false,
 * true, true, false, true yields ToolbarVisible twice.
 */
fun getFocusObservable(avatarFlow: Flow<AvatarStateData>, widgetFlow: Flow<WidgetState>): Flow<StealFocusReason> {

    // sample(500) passes on only the latest event of each 500 ms window, so two reasons arriving
    // in the same window collapse to one.
    return merge(
        widgetFlow.mapToEvent(StealFocusReason.ToolbarVisible) {
            it.isToolbarVisible
        },
        avatarFlow.mapToEvent(StealFocusReason.Disambiguation) {
            // With no else branch, a new avatar state type must be listed here before this
            // compiles.
            when (it.baseAvatarStateData.avatarState) {
                BaseAvatarState.AvatarContextualSuggestionDisambiguation,
                BaseAvatarState.AvatarCloudResponseDisambiguation,
                BaseAvatarState.AvatarLocalDisambiguation,
                -> true

                BaseAvatarState.AvatarContextualSuggestion,
                BaseAvatarState.AvatarErrorNotification,
                BaseAvatarState.AvatarErrorResponse,
                BaseAvatarState.AvatarCloudNotification,
                BaseAvatarState.AvatarCloudResponse,
                BaseAvatarState.AvatarHidden,
                BaseAvatarState.AvatarIdle,

                BaseAvatarState.AvatarListening,
                BaseAvatarState.AvatarUserTranscript,
                BaseAvatarState.AvatarRecommendation,
                is SoloAvatarState,
                -> false
            }
        },
    )
        .sample(500)
}


fun activateAndRequestFocus(stage: Stage, soloUIHelper: UIHelper) = activateAndRequestFocus(stage.title, soloUIHelper)

fun activateAndRequestFocus(title: String, soloUIHelper: UIHelper){
    when (targetOs) {
        // On Mac, bringing the app to the front is sufficient
        SystemOs.MACOS -> soloUIHelper.activateWindow()
        // The window is looked up by title, so the stage title must match the native window's
        // title.
        SystemOs.WINDOWS -> title.executeSafelyInWindowsManager {
            // On Windows, we need to manually direct the app to some input focus
            // Search for our window and bring it to the front
            it.setForeground()
        }
        SystemOs.LINUX -> null
    }
}

/**
 * Unlike activateAndRequestFocus, this raises the window on Windows without taking focus.
 */
fun activate(stage: Stage, soloUIHelper: UIHelper) {
    when (targetOs) {
        SystemOs.MACOS -> soloUIHelper.show()
        SystemOs.WINDOWS -> stage.executeSafelyInWindowsManager {
            // Search for our window and move it to the top without taking the focus
            it.moveToTopWithoutRequestingFocus()
        }
        SystemOs.LINUX -> null
    }
}



/**
 * The !! turns a null from find into an exception, so both a missing window and a failure inside
 * block are logged and swallowed; callers ignore the returned Result.
 */
private fun String.executeSafelyInWindowsManager(block: (WindowHandle) -> Unit) = runCatching {
    WindowsWindowManager
        .find(this)!!
        .also(block)
}
    .onFailure {
        logger.error(it) { "Failed to focus stage $this" }
    }

private fun Stage.executeSafelyInWindowsManager(block: (WindowHandle) -> Unit) = title.executeSafelyInWindowsManager(block)
