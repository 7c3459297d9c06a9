package org.nortador.desktopapp.coresdk.agent.impl

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.test.runTest
import org.nortador.agent.IntentImpl
import org.nortador.agent.KeyEventAction
import org.nortador.desktopapp.config.remote.RemoteConfigFlags
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.sharedui.viewmodels.usecases.HideSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.UndoSpotlightUseCase

/** J27: the spotlight opens only with the spotlight flag on; CLOSE always closes; BACK released undoes while the flag is on. */
class SpotlightAgentTest {

    private val overlay = mutableListOf<String>()

    /**
     * Every agent built here records into the same overlay list.
     */
    private fun agent(flags: RemoteConfigFlags?) = SpotlightAgent(
        object : ShowSpotlightUseCase { override fun invoke() { overlay += "show" } },
        object : HideSpotlightUseCase { override fun invoke() { overlay += "hide" } },
        object : UndoSpotlightUseCase { override fun invoke() { overlay += "undo" } },
        remoteConfigOf(flags),
    )

    @Test
    fun `open, close and undo follow the spotlight flag`() = runTest {
        // OPEN with no flags fetched, or with the flag off, throws and shows nothing.
        assertFailsWith<UnsupportedOperationException> { agent(flags = null).handleIntent(IntentImpl("OPEN", null), NoIntentContext) }
        assertFailsWith<UnsupportedOperationException> { agent(flags(spotlight = false)).handleIntent(IntentImpl("OPEN", null), NoIntentContext) }
        // With the flag off, a BACK release undoes nothing, while CLOSE still hides. That leaves
        // "hide" as the only entry.
        agent(flags(spotlight = false)).handleKeyEvent(KeyEvent(KeyEventAction.Up, KeyCode.BACK))
        agent(flags(spotlight = false)).handleIntent(IntentImpl("CLOSE", null), NoIntentContext)
        assertEquals(listOf("hide"), overlay)

        overlay.clear()
        val spotlight = agent(flags())
        spotlight.handleIntent(IntentImpl("OPEN", null), NoIntentContext)
        // BACK down adds nothing; only the release undoes, so the pair yields a single "undo".
        spotlight.handleKeyEvent(KeyEvent(KeyEventAction.Down, KeyCode.BACK))
        spotlight.handleKeyEvent(KeyEvent(KeyEventAction.Up, KeyCode.BACK))
        spotlight.handleIntent(IntentImpl("CLOSE", null), NoIntentContext)
        assertEquals(listOf("show", "undo", "hide"), overlay)
    }
}
