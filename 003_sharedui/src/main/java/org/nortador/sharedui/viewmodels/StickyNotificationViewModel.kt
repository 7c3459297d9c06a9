/*
 * Turns several background event streams into one list of on-screen sticky notifications held in a
 * state flow. Each stream is collected in its own coroutine started in init on the supplied scope:
 * reminders, render confirmations, screen-capture events, firmware-update prompts and
 * transcription-mode changes. Collectors add entries through addNotification or
 * addRemoveNotification, and these may play a menu chime. Option callbacks and the public
 * dismissNotification remove entries by ID. All changes go through MutableStateFlow.update, so
 * concurrent collectors do not overwrite each other's edits.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.capitalize
import org.nortador.sharedui.viewmodels.usecases.DefaultRenderConfirmationUseCase
import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenReminderLink
import org.nortador.sharedui.viewmodels.usecases.OpenScreenCaptureSettings
import org.nortador.sharedui.viewmodels.usecases.PlayChimeUseCase
import org.nortador.sharedui.viewmodels.usecases.ScreenCaptureEvent
import org.nortador.sharedui.viewmodels.usecases.ScreenCaptureUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

/**
 * Shared key for the screen-capture flow. Every capture event first clears notifications by this
 * key, and the "searching" entry uses it as its own ID.
 */
private const val SCREEN_CAPTURE_NOTIFICATION_ID = "SCREEN_CAPTURE_NOTIFICATION"

class StickyNotificationViewModel(
    private val observeReminderUseCase: ObserveReminderUseCase,
    private val openReminderLink: OpenReminderLink,
    private val defaultRenderConfirmationUseCase: DefaultRenderConfirmationUseCase,
    private val playChimeUseCase: PlayChimeUseCase,
    private val observeTranscriptionModeUseCase: ObserveTranscriptionModeUseCase,
    private val screenCaptureUseCase: ScreenCaptureUseCase,
    private val openScreenCaptureSettings: OpenScreenCaptureSettings,
    private val viewModelScope: CoroutineScope,
    firmwareUpdatedUseCase: FirmwareUpdatedUseCase,
    statusDiagnosticEvents: StatusDiagnosticEvents,
) {

    /**
     * The only writable copy of the state. Outside code sees it through viewState.
     */
    private val _viewState: MutableStateFlow<StickyNotificationViewState> =
        MutableStateFlow(StickyNotificationViewState())
    val viewState: StateFlow<StickyNotificationViewState>
        get() = _viewState

    init {
        viewModelScope.launch {
            // Every emitted reminder adds a notification with a chime. The reminder's ID is used
            // as the notification ID.
            observeReminderUseCase.reminders.collect { reminderModel ->
                addNotification {
                    StickyNotification(
                        id = reminderModel.reminderId,
                        notificationText = reminderModel.text,
                        options = listOfNotNull(
                            if (reminderModel.reminderLink != null) {
                                RegularOption(Strings.OPEN_LINK_REMINDER) {
                                    // The non-null check is repeated with !! because the smart
                                    // cast does not carry into the lambda. If opening the link
                                    // throws, runCatching catches it and an error chime plays
                                    // instead.
                                    runCatching { openReminderLink(reminderModel.reminderLink!!) }
                                        .onFailure {
                                            launch {
                                                playChimeUseCase.playErrorChime()
                                            }
                                        }
                                }
                            } else {
                                null
                            }
                        )
                    )
                }
            }
        }

        viewModelScope.launch {
            defaultRenderConfirmationUseCase.renderConfirmationFlow.collect {
                // Confirmation requests appear without a chime.
                addNotification(false) {
                    StickyNotification(
                        it.requestId,
                        it.title.capitalize(),
                        listOf(
                            RegularOption(
                                it.option.confirmTitle
                            ) {
                                // The callback is suspending, so it runs in a new coroutine. The
                                // dismissal happens only after the callback returns normally.
                                launch {
                                    it.option.callback()
                                    dismissNotification(it.requestId)
                                }
                            }
                        )
                    )
                }
            }
        }

        viewModelScope.launch {
            screenCaptureUseCase.getScreenCaptureEvent().collect {
                when(it) {
                    ScreenCaptureEvent.SearchCancel -> {
                        // Cancelling a search clears the capture notifications and adds nothing,
                        // because the creator returns null.
                        addRemoveNotification(false, SCREEN_CAPTURE_NOTIFICATION_ID) {
                            null
                        }
                    }

                    ScreenCaptureEvent.SearchStart -> {
                        addRemoveNotification(false, SCREEN_CAPTURE_NOTIFICATION_ID) {
                            StickyNotification(
                                id = SCREEN_CAPTURE_NOTIFICATION_ID,
                                notificationText = Strings.SCREEN_CAPTURE_SEARCHING,
                                emptyList()
                            )
                        }
                    }
                    is ScreenCaptureEvent.CaptureError -> {
                        // The error entry is added in a separate coroutine after 100 ms, so the
                        // collector keeps handling events meanwhile. A SuccessText arriving within
                        // those 100 ms is applied first, and the error then still appears.
                        viewModelScope.launch {
                            delay(100L)
                            addRemoveNotification(true, SCREEN_CAPTURE_NOTIFICATION_ID) {
                                StickyNotification(
                                    id = it.requestId,
                                    notificationText = it.message,
                                    options = listOf(RegularOption(Strings.SCREEN_CAPTURE_ACTION) {
                                        viewModelScope.launch {
                                            openScreenCaptureSettings()
                                            dismissNotification(it.requestId)
                                        }
                                    })
                                )
                            }
                        }
                    }
                    is ScreenCaptureEvent.ProcessError -> {
                        // A processing error replaces the capture notifications immediately, with
                        // a chime and no options.
                        addRemoveNotification(true, SCREEN_CAPTURE_NOTIFICATION_ID) {
                            StickyNotification(
                                id = it.requestId,
                                notificationText = it.message,
                                emptyList()
                            )
                        }
                    }
                    is ScreenCaptureEvent.SuccessImage -> {
                        addRemoveNotification(false, SCREEN_CAPTURE_NOTIFICATION_ID) {
                            null
                        }
                    }

                    is ScreenCaptureEvent.SuccessText -> {
                        addRemoveNotification(false, SCREEN_CAPTURE_NOTIFICATION_ID) {
                            null
                        }
                    }
                }
            }
        }

        viewModelScope.launch {
            firmwareUpdatedUseCase.notifyUserOfUpdate.collect { notifyUserOfUpdate ->
                if (notifyUserOfUpdate) {
                    // A fixed ID, so both options dismiss the same entry and a repeated true
                    // emission reuses that ID.
                    val notificationId = "RCUFirmwareUpdateRequestId"
                    addNotification(false) {
                        StickyNotification(
                            notificationId,
                            Strings.FIRMWARE_UPDATE_AVAILABLE,
                            listOf(
                                RegularOption(
                                    Strings.FIRMWARE_UPDATE_INSTALL_NOW
                                ) {
                                    // The notification is removed first. The update then starts in
                                    // its own coroutine, so the dismissal does not wait for it.
                                    dismissNotification(notificationId)
                                    launch { firmwareUpdatedUseCase.updateFirmware() }
                                },
                                RegularOption(
                                    Strings.FIRMWARE_UPDATE_REMIND_ME_LATER
                                ) { dismissNotification(notificationId) }
                            )
                        )
                    }
                    // Reported only after the notification has been added, once for each true
                    // emission.
                    statusDiagnosticEvents.firmwareUpdateAvailable()
                }
            }
        }

        viewModelScope.launch {
            // A fixed ID lets a later false emission remove the entry that an earlier true
            // emission added.
            val syntheticReqIdForTranscriptionModeNotification =
                "synthetic-req-id-for-transcription-mode-notification"
            observeTranscriptionModeUseCase.isInNotesTranscriptionModeState.collect { isInNotesTranscriptionMode ->
                if (isInNotesTranscriptionMode) {
                    addNotification {
                        StickyNotification(
                            syntheticReqIdForTranscriptionModeNotification,
                            notificationText = Strings.SESSION_TRANSCRIPTION_MODE_ACTIVE,
                            options = listOf(
                                RegularOption(Strings.TRANSCRIPTION_MODE_ACTIVE_DISMISS) {
                                    launch {
                                        dismissNotification(syntheticReqIdForTranscriptionModeNotification)
                                    }
                                })
                        )
                    }
                } else {
                    // A false emission dismisses the entry even if the user already closed it. The
                    // removal goes through hideNotification.
                    dismissNotification(syntheticReqIdForTranscriptionModeNotification)
                }
            }
        }
    }

    /**
     * Adds the notification built by creator to the latest state, then chimes when doChime is true
     * (the default). update may retry its lambda under contention, so creator can run more than
     * once and should have no side effects.
     */
    private suspend fun addNotification(
        doChime: Boolean = true,
        creator: () -> StickyNotification
    ) {
        _viewState.update { viewStateLatest -> viewStateLatest.addNewNotification(creator()) }
        if (doChime) {
            playChimeUseCase.playMenuChime()
        }
    }

    /**
     * Not suspending, so plain option callbacks can call it. The removal is queued on
     * viewModelScope and happens asynchronously, after this call returns.
     */
    fun dismissNotification(id: String) {
        viewModelScope.launch {
            _viewState.update { viewStateLatest ->
                viewStateLatest.hideNotification(id)
            }
        }
    }

    /**
     * Replaces entries in one atomic update: it hides those matched by removeStartingWithId, then
     * adds creator's result if it is not null. For example, SearchStart clears the shared key and
     * then adds the "searching" entry. A null result only removes. The chime is independent of the
     * result, so with doChime true it plays even when nothing was added.
     */
    private suspend fun addRemoveNotification(
        doChime: Boolean = true,
        removeStartingWithId: String,
        creator: () -> StickyNotification?
    ) {
        _viewState.update {
            it.hideNotifications(removeStartingWithId)
                .let { sr ->
                    val stickyNotification = creator()
                    if (stickyNotification != null) {
                        // If addNewNotification yields null, the state with entries removed is
                        // kept.
                        sr.addNewNotification(stickyNotification) ?: sr
                    } else {
                        sr
                    }
                }
        }
        if (doChime) {
            playChimeUseCase.playMenuChime()
        }
    }
}
