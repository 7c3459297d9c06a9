package org.nortador.sharedui.avatarmanager

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.BaseAvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.DisambiguationItem
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase

/** Main transitions of the avatar state machine (J14, J15, J16). */
class AvatarStateMachineTest {
    /**
     * Idle by default; text and list fields are empty and the number field is -1.
     */
    private fun state(avatarState: BaseAvatarState = BaseAvatarState.AvatarIdle, requestId: String = "") =
        SoloAvatarStateData(BaseAvatarStateData(avatarState, "", emptyList(), emptyList(), "", -1L, requestId))

    private fun AvatarStateData.avatar() = baseAvatarStateData.avatarState

    @Test
    fun `a transcript then its matching response become a cloud response`() {
        val transcript = BaseAvatarEvent.UserTranscriptReceived("open the news", "r1").nextState(state())
        assertEquals(BaseAvatarState.AvatarUserTranscript, transcript.avatar())
        assertEquals("open the news", transcript.baseAvatarStateData.userTranscript)

        val response = BaseAvatarEvent.CloudResponseReceived("Opening the news", requestId = "r1").nextState(transcript)
        assertEquals(BaseAvatarState.AvatarCloudResponse, response.avatar())
        assertEquals("Opening the news", response.baseAvatarStateData.nortadorTranscript)

        // A response whose request id does not match the transcript's ("old" against "r1") leaves
        // the state unchanged.
        val other = BaseAvatarEvent.CloudResponseReceived("late answer", requestId = "old").nextState(transcript)
        assertEquals(transcript, other)
    }

    @Test
    fun `an unsolicited list while idle is a suggestion, closed by back to hidden`() {
        val items = listOf(DisambiguationItem("one") {}, DisambiguationItem("two") {})
        // A list arriving while idle, with no transcript, is a suggestion that closes by itself
        // after 30,000 ms.
        val suggestion = BaseAvatarEvent.CloudResponseReceived("Pick one", items).nextState(state())
        assertEquals(BaseAvatarState.AvatarContextualSuggestionDisambiguation, suggestion.avatar())
        assertEquals(30000L, suggestion.baseAvatarStateData.dismissAfter)
        // Listening does not interrupt an open list.
        assertEquals(suggestion, BaseAvatarEvent.AudioListeningStarted.nextState(suggestion))
        // Back and the escape swipe both hide the avatar instead of returning to idle.
        assertEquals(BaseAvatarState.AvatarHidden, BaseAvatarEvent.BackButtonPressed.nextState(suggestion).avatar())
        assertEquals(BaseAvatarState.AvatarHidden, BaseAvatarEvent.DisambiguationSwipeEscaped.nextState(suggestion).avatar())
    }

    @Test
    fun `listening starts from idle and stops back to idle`() {
        val listening = BaseAvatarEvent.AudioListeningStarted.nextState(state())
        assertEquals(BaseAvatarState.AvatarListening, listening.avatar())
        assertEquals(BaseAvatarState.AvatarIdle, BaseAvatarEvent.AudioListeningStopped.nextState(listening).avatar())
    }

    @Test
    fun `an error notice is shown and closed by its id`() {
        val error = BaseAvatarEvent.CloudErrorResponseReceived("Something failed", "e1").nextState(state())
        assertEquals(BaseAvatarState.AvatarErrorNotification, error.avatar())
        val item = error.baseAvatarStateData.errorList.single()
        assertEquals("e1", item.errorRequestId)
        // The notice is cleared by its own errorId, not by the request id it carries.
        val closed = BaseAvatarEvent.ClearErrorIdRequestReceived(item.errorId).nextState(error)
        assertTrue(closed.baseAvatarStateData.errorList.isEmpty())
    }

    @Test
    fun `a dongle event records the flag and raises then clears its error`() {
        val lost = SoloAvatarEvent.DongleConnectionStatusChanged("No dongle", isConnected = false).nextState(state())
        // The cast is needed to read the solo-only dongle flag.
        lost as SoloAvatarStateData
        assertFalse(lost.isDongleConnected)
        assertEquals(BaseAvatarState.AvatarErrorNotification, lost.avatar())
        // The dongle notice uses a fixed request id, so a reconnect can find and clear it.
        assertEquals(
            SoloAvatarEvent.DongleConnectionStatusChanged.DONGLE_ERROR_REQUEST_ID,
            lost.baseAvatarStateData.errorList.single().errorRequestId
        )
        val back = SoloAvatarEvent.DongleConnectionStatusChanged("No dongle", isConnected = true).nextState(lost)
        assertTrue((back as SoloAvatarStateData).isDongleConnected)
        assertTrue(back.baseAvatarStateData.errorList.isEmpty())
    }

    @Test
    fun `a solo event produces its next state`() = runTest {
        val produced = SoloAvatarEvent.DongleConnectionStatusChanged("No dongle", isConnected = false)
            .produceState(state()).toList()
        // This event yields exactly one state.
        assertEquals(1, produced.size)
        assertFalse((produced.single() as SoloAvatarStateData).isDongleConnected)
    }

    @Test
    fun `opening the toolbar shows the problems recorded so far`() {
        // The use case reports a low level, yet only the Wi-Fi notice is expected: the state's
        // battery flag is left as it was.
        val battery = object : ObserveRcuBatteryLevelUseCase {
            override val batteryLevel: Int = 10
            override val isLowLevel: StateFlow<Boolean> = MutableStateFlow(true)
        }
        // Hidden, with the toolbar closed and Wi-Fi loss already recorded.
        val hidden = state(BaseAvatarState.AvatarHidden).copy(isToolbarVisible = false, isWifiConnected = false)
        val shown = SoloAvatarEvent.ToolbarVisibilityChanged(true, {}, {}, {}, {}, {}, battery).nextState(hidden)
        assertEquals(BaseAvatarState.AvatarErrorNotification, shown.avatar())
        assertEquals(
            listOf("WIFI_CONNECTION_ERROR_REQUEST_ID"),
            shown.baseAvatarStateData.errorList.map { it.errorRequestId }
        )
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun `the state manager applies events in order`() = runTest {
        val manager = SoloAvatarStateManager(backgroundScope)
        assertEquals(BaseAvatarState.AvatarHidden, manager.avatarStateData.value.avatar())
        // A transcript is ignored while hidden; listening comes first.
        manager.onEvent(BaseAvatarEvent.UserTranscriptReceived("ignored", "r1"))
        // Lets the manager's coroutine in backgroundScope handle the event before the check.
        runCurrent()
        assertEquals(BaseAvatarState.AvatarHidden, manager.avatarStateData.value.avatar())
        manager.onEvent(BaseAvatarEvent.AudioListeningStarted)
        runCurrent()
        manager.onEvent(BaseAvatarEvent.UserTranscriptReceived("hello", "r2"))
        runCurrent()
        assertEquals(BaseAvatarState.AvatarUserTranscript, manager.avatarStateData.value.avatar())
        // The Wi-Fi flag is recorded even while a transcript is shown.
        manager.onEvent(SoloAvatarEvent.WifiConnectionStatusChanged("Offline", isConnected = false))
        runCurrent()
        assertFalse((manager.avatarStateData.value as SoloAvatarStateData).isWifiConnected)
    }
}
