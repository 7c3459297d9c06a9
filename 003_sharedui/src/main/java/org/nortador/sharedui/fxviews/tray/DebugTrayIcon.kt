/*
 * Builds a tray icon whose popup menu fires canned avatar, class-notes, toolbar and timer events
 * on demand. The constructor hands its callbacks to createTrayMenu, which wraps each one in an AWT
 * menu item and installs the finished menu on the inherited trayIcon. Most items call a callback
 * once with fixed data. The warning item cycles the inherited state, and the test scenario item
 * runs a timed coroutine on the JavaFX thread, cancelling any run still in progress.
 */
package org.nortador.sharedui.fxviews.tray

import java.awt.MenuItem
import java.awt.PopupMenu

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch

import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.avatarmanager.statedata.DisambiguationItem
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.Normal
import org.nortador.sharedui.viewmodels.usecases.Outage
import org.nortador.sharedui.viewmodels.usecases.Warning

/**
 * The avatar and class-notes callbacks are used only inside init and go straight to
 * createTrayMenu. onToggleToolbar and onToggleTimer are kept as properties because the menu's
 * listeners call them later from a member function.
 */
class DebugTrayIcon(
    onAvatarChange: (BaseAvatarEvent) -> Unit,
    onClassNotesStateChanged: (Boolean) -> Unit,
    onClassNotesTextChanged: (String) -> Unit,
    onTrayIconClicked: () -> Unit,
    private val onToggleToolbar: () -> Unit,
    private val onToggleTimer: () -> Unit
) : TrayIcon(onTrayIconClicked) {

    init {
        // This runs during construction, before scope and currentJob below are assigned. That
        // works because the listeners built here read those fields only when an item is clicked,
        // which is after the constructor has finished.
        trayIcon.popupMenu = createTrayMenu(
            onAvatarChange,
            onClassNotesStateChanged,
            onClassNotesTextChanged
        )
        // The default click handler is dropped; the "Tray Ic Click" menu item triggers it instead
        trayIcon.removeMouseListener(mouseListener)
    }

    /**
     * Dispatchers.JavaFx runs the test scenario on the JavaFX application thread rather than the
     * AWT event thread that calls the listeners. SupervisorJob keeps the scope usable if one
     * scenario run fails.
     */
    private val scope = CoroutineScope(Dispatchers.JavaFx + SupervisorJob())

    /**
     * Holds the most recent test-scenario run so a repeat click can cancel it. It starts null and
     * is not cleared when a run ends; cancelling a finished job does nothing.
     */
    private var currentJob: Job? = null

    /**
     * Creates a new PopupMenu on each call. The order of items in the menu comes from the add
     * calls at the end, not from the order the items are created here.
     */
    private fun createTrayMenu(
        onAvatarChange: (BaseAvatarEvent) -> Unit,
        onClassNotesStateChanged: (Boolean) -> Unit,
        onClassNotesTextChanged: (String) -> Unit
    ): PopupMenu {
        val contextMenu = PopupMenu()

        // Both ClassNotes toggles call the same callback and differ only in the Boolean they pass.
        val enableClassNotes = MenuItem("Enable ClassNotes")
        enableClassNotes.addActionListener {
            it.actionCommand
            onClassNotesStateChanged(true)
        }

        val disableClassNotes = MenuItem("Disable ClassNotes")
        disableClassNotes.addActionListener {
            it.actionCommand
            onClassNotesStateChanged(false)
        }

        // Sends one fixed, multi-sentence string so that long class-notes text can be seen in the
        // UI.
        val sendTextClassNotes = MenuItem("Add text ClassNotes")
        sendTextClassNotes.addActionListener {
            it.actionCommand
            val userSpoke =
                "This is a very long text the user said, " +
                        "this is just to demonstrate how we can handle very long texts. " +
                        "But how long you might be asking yourself. " +
                        "Well some teacher might want to keep speaking and taking class notes for a while so this is just one dummy example of such scenario."

            onClassNotesTextChanged(userSpoke)
        }

        val hide = MenuItem("Hidden")
        hide.addActionListener {
            it.actionCommand
            onAvatarChange(BaseAvatarEvent.ClearToHidden)
        }

        val idle = MenuItem("Idle")
        idle.addActionListener {
            onAvatarChange(BaseAvatarEvent.ClearToIdle)
        }

        // The Contextual Suggestion and Cloud Response items send the same event type and differ
        // only in text and requestId, "123" against "1234".
        val cs = MenuItem("Contextual Suggestion")
        cs.addActionListener {
            onAvatarChange(BaseAvatarEvent.CloudResponseReceived("Contextual Suggestion", requestId = "123"))
        }

        // Uses requestId "1234", the same id as Cloud Response and the test scenario, so these
        // events share one request id.
        val ut = MenuItem("User Transcript")
        ut.addActionListener {
            onAvatarChange(BaseAvatarEvent.UserTranscriptReceived("User transcript", "1234"))
        }

        val cloudResponse = MenuItem("Cloud Response")
        cloudResponse.addActionListener {
            onAvatarChange(BaseAvatarEvent.CloudResponseReceived("Cloud Response", requestId = "1234"))
        }

        val disambiguationResponse = MenuItem("Disambiguation page")
        disambiguationResponse.addActionListener {
            // Eleven entries. Only the first does anything when chosen, sending ClearToHidden; the
            // rest have empty actions.
            val items: Array<DisambiguationItem> = arrayOf(
                DisambiguationItem("Item 1") { onAvatarChange(BaseAvatarEvent.ClearToHidden) },
                DisambiguationItem("Item 2") { },
                DisambiguationItem("Item 3") { },
                DisambiguationItem("Item 4") { },
                DisambiguationItem("Item 5") { },
                DisambiguationItem("Item 6") { },
                DisambiguationItem("Item 7") { },
                DisambiguationItem("Item 8") { },
                DisambiguationItem("Item 9") { },
                DisambiguationItem("Item 10") { },
                DisambiguationItem("Item 11") { },
            )

            onAvatarChange(BaseAvatarEvent.CloudResponseReceived("Cloud small", items.toList(), "1234"))
        }

        val disambiguationResponseSmall = MenuItem("Disambiguation small")
        disambiguationResponseSmall.addActionListener {
            // Five entries with empty actions, against eleven on the page item, to show a shorter
            // list.
            val items: Array<DisambiguationItem> = arrayOf(
                DisambiguationItem("Item 1") { },
                DisambiguationItem("Item 2") { },
                DisambiguationItem("Item 3") { },
                DisambiguationItem("Item 4") { },
                DisambiguationItem("Item 5") { }
            )

            onAvatarChange(BaseAvatarEvent.CloudResponseReceived("Cloud small", items.toList(), "1234"))
        }

        val errorState = MenuItem("Error Notif")
        errorState.addActionListener {
            // The error items differ in message length and in their extra arguments. This one
            // passes requestId "1234", the Indefinite item passes dismissAfter -1, and the Short,
            // Long and very long items use the defaults.
            onAvatarChange(BaseAvatarEvent.CloudErrorResponseReceived("Remote pairing lost!", "1234"))
        }

        val errorIndefiniteState = MenuItem("Error Indefinite")
        errorIndefiniteState.addActionListener {
            onAvatarChange(BaseAvatarEvent.CloudErrorResponseReceived("Error indefinite", dismissAfter = -1L))
        }

        val errorState1 = MenuItem("Error Notif Short")
        errorState1.addActionListener {
            onAvatarChange(BaseAvatarEvent.CloudErrorResponseReceived("Error 1"))
        }

        val errorState2 = MenuItem("Error Notif Long")
        errorState2.addActionListener {
            onAvatarChange(BaseAvatarEvent.CloudErrorResponseReceived("Error Error Error Error Error"))
        }

        val errorState3 = MenuItem("Error very long")
        errorState3.addActionListener {
            onAvatarChange(
                BaseAvatarEvent.CloudErrorResponseReceived(
                    "Error Notif Very Long " +
                            "Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long " +
                            "Long Long Long Long Long Long Long Long Long Long Long Long Long Long"
                )
            )
        }

        val startListening = MenuItem("StartListening")
        startListening.addActionListener {
            onAvatarChange(BaseAvatarEvent.AudioListeningStarted)
        }

        val stopListening = MenuItem("StopListening")
        stopListening.addActionListener {
            onAvatarChange(BaseAvatarEvent.AudioListeningStopped)
        }

        val warningState = MenuItem("Warning Toggle")
        warningState.addActionListener {
            // The when has no else branch, so it must cover every value of state. Each click moves
            // one step: Normal becomes Warning, Warning becomes Outage, and the third click
            // returns to Normal.
            val newState = when (state) {
                Normal -> Warning
                Warning -> Outage
                Outage -> Normal
            }
            state = newState
        }

        val trayIconClick = MenuItem("Tray Ic Click")
        trayIconClick.addActionListener {
            // Stands in for the mouse listener removed in init, so the click callback fires only
            // from this menu item.
            onTrayIconClicked()
        }

        val toggleOptions = MenuItem("Toggle Toolbar")
        toggleOptions.addActionListener {
            onToggleToolbar()
        }

        val backButtonClick = MenuItem("Back Button")
        backButtonClick.addActionListener {
            onAvatarChange(BaseAvatarEvent.BackButtonPressed)
        }

        val overlayButtonClick = MenuItem("Overlay Button")
        overlayButtonClick.addActionListener {
            onAvatarChange(BaseAvatarEvent.OverlayButtonPressed)
        }

        val toggleTimer = MenuItem("Start timer")
        toggleTimer.addActionListener {
            onToggleTimer()
        }

        val dongleConnected = MenuItem("Dongle Connected")
        dongleConnected.addActionListener {
            // Both dongle items pass the same DONGLE_NOT_CONNECTED string; only the Boolean
            // separates connected from disconnected.
            onAvatarChange(SoloAvatarEvent.DongleConnectionStatusChanged(Strings.DONGLE_NOT_CONNECTED, true))
        }

        val dongleDisconnected = MenuItem("Dongle Disconnected")
        dongleDisconnected.addActionListener {
            onAvatarChange(SoloAvatarEvent.DongleConnectionStatusChanged(Strings.DONGLE_NOT_CONNECTED, false))
        }

        val rcuFirmwareUpdateAvailable = MenuItem("RCU FW In Progress")
        rcuFirmwareUpdateAvailable.addActionListener {
            // RCUFirmwareUpdateInProgress is constructed with its default arguments, while the
            // Failed and Success events are used as objects.
            onAvatarChange(SoloAvatarEvent.RCUFirmwareUpdateInProgress())
        }

        val rcuFirmwareUpdateFail = MenuItem("RCU FW Fail")
        rcuFirmwareUpdateFail.addActionListener {
            onAvatarChange(SoloAvatarEvent.RCUFirmwareUpdateFailed)
        }

        val rcuFirmwareUpdateSuccess = MenuItem("RCU FW Success")
        rcuFirmwareUpdateSuccess.addActionListener {
            onAvatarChange(SoloAvatarEvent.RCUFirmwareUpdateSuccess)
        }

        val testScenario = MenuItem("Test Scenario")
        testScenario.addActionListener {
            // Cancelling first means repeated clicks never run two scenarios at once; a cancelled
            // run stops at its next delay.
            currentJob?.cancel()
            currentJob = scope.launch {
                // Replays a listen, transcript and reply sequence. The transcript arrives 500 ms
                // after listening starts and the cloud response 60 ms after that, about 560 ms in
                // total, with the transcript and response sharing requestId "1234".
                onAvatarChange(BaseAvatarEvent.AudioListeningStarted)
                delay(500)
                onAvatarChange(BaseAvatarEvent.UserTranscriptReceived("User transcript", "1234"))
                delay(60)
                onAvatarChange(BaseAvatarEvent.CloudResponseReceived("Cloud Response", requestId = "1234"))
            }
        }

        // The menu shows items in this order, which moves Error Indefinite after the other error
        // items and places the listening items after the timer item.
        contextMenu.add(enableClassNotes)
        contextMenu.add(disableClassNotes)
        contextMenu.add(sendTextClassNotes)
        contextMenu.add(hide)
        contextMenu.add(idle)
        contextMenu.add(cs)
        contextMenu.add(ut)
        contextMenu.add(cloudResponse)
        contextMenu.add(disambiguationResponse)
        contextMenu.add(disambiguationResponseSmall)
        contextMenu.add(errorState)
        contextMenu.add(errorState1)
        contextMenu.add(errorState2)
        contextMenu.add(errorState3)
        contextMenu.add(errorIndefiniteState)
        contextMenu.add(warningState)
        contextMenu.add(trayIconClick)
        contextMenu.add(toggleOptions)
        contextMenu.add(backButtonClick)
        contextMenu.add(overlayButtonClick)
        contextMenu.add(toggleTimer)
        contextMenu.add(startListening)
        contextMenu.add(stopListening)
        contextMenu.add(dongleConnected)
        contextMenu.add(dongleDisconnected)
        contextMenu.add(rcuFirmwareUpdateAvailable)
        contextMenu.add(rcuFirmwareUpdateFail)
        contextMenu.add(rcuFirmwareUpdateSuccess)
        contextMenu.add(testScenario)
        return contextMenu
    }
}
