/*
 * Routes assistant intents and remote-control key events to the annotation use cases. handleIntent
 * dispatches on the intent name to show, hide, clear, recolor or change the tool, and passes
 * unknown names to the DesktopAppAgent default. handleKeyEvent turns a released BACK key into an
 * undo. Only opening and undo depend on the remote config's enableAnnotations flag, which is read
 * fresh on each call, and a missing config counts as disabled.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.serialization.json.jsonPrimitive
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEventAction
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.AnnotationPenColor
import org.nortador.sharedui.viewmodels.usecases.AnnotationTool
import org.nortador.sharedui.viewmodels.usecases.ChangeAnnotationsPenColorUseCase
import org.nortador.sharedui.viewmodels.usecases.ChangeAnnotationsToolUseCase
import org.nortador.sharedui.viewmodels.usecases.ClearAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.HideAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.UndoAnnotationsUseCase

internal class AnnotationsAgent(
    private val showAnnotationsUseCase: ShowAnnotationsUseCase,
    private val hideAnnotationsUseCase: HideAnnotationsUseCase,
    private val undoAnnotationsUseCase: UndoAnnotationsUseCase,
    private val clearAnnotationsUseCase: ClearAnnotationsUseCase,
    private val changeAnnotationsPenColorUseCase: ChangeAnnotationsPenColorUseCase,
    private val changeAnnotationsToolUseCase: ChangeAnnotationsToolUseCase,
    private val remoteConfig: RemoteConfig
) : DesktopAppAgent {

    override val agentName: String = "DesktopAnnotationsAgent"

    override var agentVersion: String = "1.0.0"

    /**
     * A getter, so a new one-element set is built on every read; BACK is the only short-press key
     * this agent claims.
     */
    override val managedShortPressKeyCodes: Set<KeyCode> get() = setOf(KeyCode.BACK)

    override suspend fun handleKeyEvent(event: KeyEvent) {
        // Acts only on the Up action of BACK; every other key, and every other action of BACK, is
        // ignored.
        if (event.keyCode == KeyCode.BACK && event.keyAction == KeyEventAction.Up) {
            val isAnnotationsEnabled = remoteConfig.get()?.enableAnnotations ?: false
            if (isAnnotationsEnabled) undoAnnotations()
        }
    }

    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        // CLOSE, CLEAR_ANNOTATIONS and the color and tool changes run whatever enableAnnotations
        // says; only OPEN checks the flag.
        when (intent.intent) {
            "CHANGE_COLOR" -> changeColor(intent, intentContext)
            "OPEN" -> {
                val isAnnotationsEnabled = remoteConfig.get()?.enableAnnotations ?: false
                // With the flag off, OPEN falls through to the interface's default handling, as
                // unknown intent names do.
                if (isAnnotationsEnabled) openAnnotations()
                else super.handleIntent(intent, intentContext)
            }
            "CLOSE" -> closeAnnotations()
            "CLEAR_ANNOTATIONS" -> clearAnnotations()
            "CHANGE_TOOL_ANNOTATIONS" -> changeTool(intent, intentContext)
            else -> super.handleIntent(intent, intentContext)
        }
    }

    private suspend fun changeColor(intent: Intent, intentContext: IntentContext) {
        // Assigned only inside the try; the catch returns before the variable could be read
        // unassigned.
        lateinit var color: AnnotationPenColor

        // A missing params object or color key makes the call a silent no-op, with no error
        // rendered.
        intent.params?.get("color")?.let { colorJson ->
            try {
                // Quotes are stripped and the text is uppercased before matching enum constant
                // names, so content red looks up RED; a name with no constant throws and is caught
                // below.
                color = AnnotationPenColor.valueOf(
                    colorJson.jsonPrimitive.content.replace("\"", "").uppercase()
                )
            } catch (e: Exception) {
                // Any failure, including a non-primitive JSON value, renders the unknown-color
                // string and skips the use case.
                intentContext.renderError(Strings.UNKNOWN_COLOR)
                return
            }
            changeAnnotationsPenColorUseCase.invoke(color)
        }
    }

    private suspend fun changeTool(intent: Intent, intentContext: IntentContext) {
        lateinit var tool: AnnotationTool

        // Like changeColor, a missing annotation_pen_tool param does nothing and renders no error.
        intent.params?.get("annotation_pen_tool")?.let { toolJson ->
            try {
                val toolVariant = toolJson.jsonPrimitive.content.replace("\"", "").uppercase()
                // Matches the normalized text against each tool's variants list rather than its
                // enum name and takes the first tool that lists it; when none does, first throws
                // into the catch.
                tool = AnnotationTool.entries.first { it.variants.contains(toolVariant) }
            } catch (e: Exception) {
                intentContext.renderError(Strings.UNKNOWN_TOOL)
                return
            }
            changeAnnotationsToolUseCase.invoke(tool)
        }
    }

    private fun openAnnotations() = showAnnotationsUseCase.invoke()

    private fun closeAnnotations() = hideAnnotationsUseCase.invoke()

    private fun undoAnnotations() = undoAnnotationsUseCase.invoke()

    private fun clearAnnotations() = clearAnnotationsUseCase.invoke()

    companion object {
        // Hold the same literals as agentName and agentVersion above, but agentVersion is a var
        // and can be reassigned while these constants cannot.
        internal const val AGENT_NAME = "DesktopAnnotationsAgent"
        internal const val AGENT_VERSION = "1.0.0"
    }
}
