package org.nortador.desktopapp.coresdk.agent.impl

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.IntentContext
import org.nortador.agent.IntentImpl
import org.nortador.agent.KeyEventAction
import org.nortador.agent.RecommendationsBuilder
import org.nortador.desktopapp.config.remote.RemoteConfigFlags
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

/** J26: the annotation intents and BACK, gated by the annotations flag; colour and tool names, and the errors for unknown ones. */
class AnnotationsAgentTest {

    private val overlay = mutableListOf<String>()
    /**
     * Collects every renderError title, null included.
     */
    private val errors = mutableListOf<String?>()

    private val context = object : IntentContext {
        override val requestId = "request"
        override suspend fun get(agentName: String): ActionDispatcher.Agent? = null
        override suspend fun renderBlocked(title: String?) = Unit
        override suspend fun renderBlocked(title: String, recommendations: suspend RecommendationsBuilder.() -> Unit) = Unit
        override suspend fun renderError(title: String?) { errors += title }
    }

    private fun agent(flags: RemoteConfigFlags?) = AnnotationsAgent(
        object : ShowAnnotationsUseCase { override fun invoke() { overlay += "show" } },
        object : HideAnnotationsUseCase { override fun invoke() { overlay += "hide" } },
        object : UndoAnnotationsUseCase { override fun invoke() { overlay += "undo" } },
        object : ClearAnnotationsUseCase { override fun invoke() { overlay += "clear" } },
        object : ChangeAnnotationsPenColorUseCase { override fun invoke(color: AnnotationPenColor) { overlay += "$color" } },
        object : ChangeAnnotationsToolUseCase { override fun invoke(tool: AnnotationTool) { overlay += "$tool" } },
        remoteConfigOf(flags),
    )

    private suspend fun AnnotationsAgent.say(intent: String, params: String = "{}") =
        handleIntent(IntentImpl(intent, null, Json.parseToJsonElement(params).jsonObject), context)

    @Test
    fun `the overlay opens only with the flag on, close, clear, colours and tools by name`() = runTest {
        // With no flags, or the annotations flag off, OPEN throws and calls no use case.
        assertFailsWith<UnsupportedOperationException> { agent(flags = null).say("OPEN") }
        assertFailsWith<UnsupportedOperationException> { agent(flags(annotations = false)).say("OPEN") }
        assertEquals(emptyList(), overlay)

        val annotations = agent(flags())
        annotations.say("OPEN")
        annotations.say("CHANGE_COLOR", """{"color": "purple"}""")
        // A colour wrapped in quotes, in any case, still maps to GREEN.
        annotations.say("CHANGE_COLOR", """{"color": "\"Green\""}""")
        // The tool names map to Ellipse (circle), StraightLine (straight line), Rectangle (Box)
        // and HandDraw (pencil).
        annotations.say("CHANGE_TOOL_ANNOTATIONS", """{"annotation_pen_tool": "circle"}""")
        annotations.say("CHANGE_TOOL_ANNOTATIONS", """{"annotation_pen_tool": "straight line"}""")
        annotations.say("CHANGE_TOOL_ANNOTATIONS", """{"annotation_pen_tool": "Box"}""")
        annotations.say("CHANGE_TOOL_ANNOTATIONS", """{"annotation_pen_tool": "pencil"}""")
        // CHANGE_COLOR without a colour changes nothing and reports no error.
        annotations.say("CHANGE_COLOR")
        annotations.say("CLEAR_ANNOTATIONS")
        annotations.say("CLOSE")
        assertEquals(listOf("show", "PURPLE", "GREEN", "Ellipse", "StraightLine", "Rectangle", "HandDraw", "clear", "hide"), overlay)
        assertEquals(emptyList(), errors)

        overlay.clear()
        // Unknown names report UNKNOWN_COLOR and UNKNOWN_TOOL and leave the overlay untouched.
        annotations.say("CHANGE_COLOR", """{"color": "pink"}""")
        annotations.say("CHANGE_TOOL_ANNOTATIONS", """{"annotation_pen_tool": "triangle"}""")
        assertEquals(emptyList(), overlay)
        assertEquals(listOf<String?>(Strings.UNKNOWN_COLOR, Strings.UNKNOWN_TOOL), errors)
    }

    @Test
    fun `BACK released undoes one stroke while the flag is on`() = runTest {
        val annotations = agent(flags())
        // Only a BACK release undoes. A BACK press, another key's release, or BACK with the flag
        // off does nothing.
        annotations.handleKeyEvent(KeyEvent(KeyEventAction.Down, KeyCode.BACK))
        annotations.handleKeyEvent(KeyEvent(KeyEventAction.Up, KeyCode.SELECT))
        annotations.handleKeyEvent(KeyEvent(KeyEventAction.Up, KeyCode.BACK))
        agent(flags(annotations = false)).handleKeyEvent(KeyEvent(KeyEventAction.Up, KeyCode.BACK))
        assertEquals(listOf("undo"), overlay)
    }
}
