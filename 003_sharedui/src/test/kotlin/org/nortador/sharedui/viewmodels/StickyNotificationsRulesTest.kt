package org.nortador.sharedui.viewmodels

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.nortador.core.render.RenderConfirmation
import org.nortador.core.render.RenderConfirmationImpl
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.DefaultRenderConfirmationUseCase
import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.LoginState
import org.nortador.sharedui.viewmodels.usecases.ObserveReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.nortador.sharedui.viewmodels.usecases.PlayChimeUseCase
import org.nortador.sharedui.viewmodels.usecases.ReminderRequest
import org.nortador.sharedui.viewmodels.usecases.ScreenCaptureEvent
import org.nortador.sharedui.viewmodels.usecases.ScreenCaptureUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

/** J13: the sticky notifications of each kind, their buttons and their dismissal. */
@OptIn(ExperimentalCoroutinesApi::class)
class StickyNotificationsRulesTest {

    private val reminders = MutableSharedFlow<ReminderRequest>()
    private val confirmations = DefaultRenderConfirmationUseCase()
    private val captureEvents = MutableSharedFlow<ScreenCaptureEvent>()
    private val firmwareUpdate = MutableSharedFlow<Boolean>()
    private val notesMode = MutableStateFlow(false)
    /**
     * Side effects from all fakes land here in call order, and assertions compare the whole
     * sequence.
     */
    private val done = mutableListOf<String>()

    private fun TestScope.viewModel() = StickyNotificationViewModel(
        observeReminderUseCase = object : ObserveReminderUseCase { override val reminders = this@StickyNotificationsRulesTest.reminders },
        openReminderLink = { link -> if (link.startsWith("bad")) error("no browser") else done += "open $link" },
        defaultRenderConfirmationUseCase = confirmations,
        playChimeUseCase = object : PlayChimeUseCase {
            override suspend fun playMenuChime() { done += "menu chime" }
            override suspend fun playErrorChime() { done += "error chime" }
            override suspend fun playListeningStartChime() {}
        },
        observeTranscriptionModeUseCase = object : ObserveTranscriptionModeUseCase {
            override fun isInTranscriptionMode() = notesMode.value
            override fun isInNotesTranscriptionMode() = notesMode.value
            override fun isInInputTranscriptionMode() = false
            override suspend fun toggleNotesTranscriptionMode() = true
            override suspend fun setNotesTranscriptionMode(enabled: Boolean) = true
            override fun toggleInputTranscriptionMode() = true
            override fun setInputTranscriptionMode(enabled: Boolean) = true
            override val isInNotesTranscriptionModeState = notesMode
            override val isInInputTranscriptionModeState = MutableStateFlow(false)
            override val isInTranscriptionModeState = notesMode
        },
        screenCaptureUseCase = object : ScreenCaptureUseCase {
            override suspend fun processScreenCapture(file: File) {}
            override suspend fun processScreenCaptureCancel() {}
            override suspend fun processScreenCaptureError(throwable: Throwable) {}
            override fun getScreenCaptureEvent() = captureEvents
        },
        openScreenCaptureSettings = { done += "screen capture settings" },
        viewModelScope = backgroundScope,
        firmwareUpdatedUseCase = object : FirmwareUpdatedUseCase {
            override val notifyUserOfUpdate = firmwareUpdate
            override val events = MutableSharedFlow<SoloAvatarEvent>()
            override suspend fun updateFirmware() { done += "update firmware" }
        },
        statusDiagnosticEvents = object : StatusDiagnosticEvents {
            override fun dongleAttached(isAttached: Boolean) {}
            override fun accessKeyEvents(enabled: Boolean) {}
            override fun accessMic(enabled: Boolean) {}
            override fun userLogin(loginState: LoginState) {}
            override fun browserConnected(isConnected: Boolean) {}
            override fun browserConnectionRejected() {}
            override fun cloudConnected(isConnected: Boolean) {}
            override fun serverStatus(status: ObserveWebServerStartedUseCase.Status) {}
            override fun updateCapabilities(os: String, currentVersion: String, capabilities: String) {}
            override fun updateAvailable() {}
            override fun updateIgnored(fromVersion: String, toVersion: String) {}
            override fun updatePerformed() {}
            override fun updateFailed(fromVersion: String, toVersion: String, attempt: Int) {}
            override fun firmwareUpdateAvailable() { done += "firmware diagnostic" }
            override fun firmwareUpdatePerformed(isSuccess: Boolean) {}
        },
    ).also { runCurrent() }

    private fun StickyNotificationViewModel.ids() = viewState.value.notifications.map { it.id }
    /**
     * Finds the notification by id and the button by its text among RegularOptions. first throws
     * if either is absent, which fails the test.
     */
    private fun StickyNotificationViewModel.click(id: String, text: String) =
        viewState.value.notifications.first { it.id == id }.options.filterIsInstance<RegularOption>().first { it.text == text }.onClick()

    @Test
    fun `reminders stack newest first with a link button when they carry a link, and are dismissed one by one`() = runTest {
        val viewModel = viewModel()
        reminders.emit(ReminderRequest("Water the plants", "r1", "https://example.test/plants"))
        reminders.emit(ReminderRequest("Collect homework", "r2"))
        reminders.emit(ReminderRequest("Bad link", "r3", "bad:link"))
        runCurrent()
        // Emitted r1, r2, r3; listed newest first.
        assertEquals(listOf("r3", "r2", "r1"), viewModel.ids())
        assertEquals("Water the plants", viewModel.viewState.value.notifications.last().notificationText)
        // r2 has no link, so it gets no button at all.
        assertTrue(viewModel.viewState.value.notifications.first { it.id == "r2" }.options.isEmpty())

        viewModel.click("r1", Strings.OPEN_LINK_REMINDER)
        viewModel.click("r3", Strings.OPEN_LINK_REMINDER); runCurrent()
        // The three menu chimes come before any click, one per arriving reminder. Then the open of
        // r1 and an error chime for r3's failed link.
        assertEquals(listOf("menu chime", "menu chime", "menu chime", "open https://example.test/plants", "error chime"), done)

        // Dismissing an id that is not shown changes nothing.
        viewModel.dismissNotification("r2"); viewModel.dismissNotification("unknown"); runCurrent()
        assertEquals(listOf("r3", "r1"), viewModel.ids())
    }

    @Test
    fun `render confirmation, firmware, class notes and screen capture notifications and their buttons`() = runTest {
        val viewModel = viewModel()
        confirmations.push(RenderConfirmationImpl("send the message?", "req-1", null, object : RenderConfirmation.Action {
            override val confirmTitle = "Send"
            override val cancelTitle = "Cancel"
            override val callback: suspend () -> Unit = { done += "confirmed" }
        }))
        runCurrent()
        // The text is shown with its first letter capitalised: "send the message?" becomes "Send
        // the message?".
        assertEquals("Send the message?", viewModel.viewState.value.notifications.single().notificationText)
        // The button carries confirmTitle. Clicking it runs the callback and removes the
        // notification.
        viewModel.click("req-1", "Send"); runCurrent()
        assertEquals(emptyList(), viewModel.ids())

        // Each firmware notice also reports firmwareUpdateAvailable to diagnostics. It always uses
        // the fixed id clicked below.
        firmwareUpdate.emit(true); runCurrent()
        // Install now calls updateFirmware and removes the notice.
        viewModel.click("RCUFirmwareUpdateRequestId", Strings.FIRMWARE_UPDATE_INSTALL_NOW); runCurrent()
        firmwareUpdate.emit(true); runCurrent()
        // Remind me later only removes it; updateFirmware is not called again.
        viewModel.click("RCUFirmwareUpdateRequestId", Strings.FIRMWARE_UPDATE_REMIND_ME_LATER); runCurrent()
        assertEquals(emptyList(), viewModel.ids())

        // The notes transcription notice is tied to the mode state: shown while true, gone once
        // false.
        notesMode.value = true; runCurrent()
        assertEquals(Strings.SESSION_TRANSCRIPTION_MODE_ACTIVE, viewModel.viewState.value.notifications.single().notificationText)
        notesMode.value = false; runCurrent()
        assertEquals(emptyList(), viewModel.ids())

        captureEvents.emit(ScreenCaptureEvent.SearchStart); runCurrent()
        assertEquals(listOf(Strings.SCREEN_CAPTURE_SEARCHING), viewModel.viewState.value.notifications.map { it.notificationText })
        captureEvents.emit(ScreenCaptureEvent.CaptureError("SCREEN_CAPTURE_NOTIFICATION_1", "no permission")); runCurrent()
        // The test lets 101 ms of virtual time pass before it expects the error text to stand
        // alone in place of the searching notice.
        advanceTimeBy(101); runCurrent()
        assertEquals(listOf("no permission"), viewModel.viewState.value.notifications.map { it.notificationText })
        // The capture error button opens the screen capture settings.
        viewModel.click("SCREEN_CAPTURE_NOTIFICATION_1", Strings.SCREEN_CAPTURE_ACTION); runCurrent()
        // A search that starts and is cancelled leaves no notification behind.
        captureEvents.emit(ScreenCaptureEvent.SearchStart); captureEvents.emit(ScreenCaptureEvent.SearchCancel); runCurrent()
        assertEquals(emptyList(), viewModel.ids())

        // The two menu chimes fall between the firmware steps and the settings click. The whole
        // order is pinned.
        assertEquals(
            listOf("confirmed", "firmware diagnostic", "update firmware", "firmware diagnostic",
                "menu chime", "menu chime", "screen capture settings"),
            done,
        )
    }
}
