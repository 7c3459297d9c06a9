/*
 * Turns notifications about chat, remote-control devices, connections, updates, login, button
 * clicks, onboarding pages, annotations and spotlight into analytics events. Most overrides create
 * an EventBuilder from an event-type string in the companion object, attach attributes or an
 * outcome type, and pass it to the one injected AnalyticsLogger. Two private helpers handle the
 * shared shapes: binaryEvent turns a boolean into a CONSUMED or FAILED outcome, and registerSpecs
 * adds hardware and firmware versions. The class keeps no state besides the logger, so calls need
 * no particular order.
 */
package org.nortador.desktopapp.dataplatform

import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.dataplatform.EventBuilder
import org.nortador.dataplatform.ModalityType
import org.nortador.dataplatform.OutcomeType
import org.nortador.desktopapp.service.rcu.DeviceSpecs
import org.nortador.sharedui.fxviews.ftue.FtuePageId
import org.nortador.sharedui.fxviews.models.TimerViewState
import org.nortador.sharedui.utils.AnnotationsEvents
import org.nortador.sharedui.utils.ClickEvents
import org.nortador.sharedui.utils.DrawableOverlayEvents
import org.nortador.sharedui.utils.SpotlightEvents
import org.nortador.sharedui.viewmodels.usecases.LoginState
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents
import org.nortador.sharedui.viewmodels.usecases.getHasValidLicense
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

/**
 * One instance implements five listener interfaces, so it can be handed to any code that expects
 * one of them, and every event it builds goes to the same analyticsLogger.
 */
class DataPlatformEventsImpl(private val analyticsLogger: AnalyticsLogger) : DataPlatformEvents, ClickEvents,
    StatusDiagnosticEvents, AnnotationsEvents, SpotlightEvents {

    override fun chatMuted(muted: Boolean) {
        // The flag is stored as the string "true" or "false" through toString. Other boolean
        // attributes in this class, such as FTUE_FINISHED, are passed to set directly.
        analyticsLogger.log(EventBuilder.create(CHAT_MUTED_EVENT_TYPE).set(CHAT_MUTED, muted.toString()))
    }

    override fun chatOpened(isOpen: Boolean) {
        // Opening and closing are logged as two separate event types with no attributes, not as
        // one event carrying a flag.
        analyticsLogger.log(
            EventBuilder.create(
                if (isOpen) {
                    CHAT_OPENED_EVENT_TYPE
                } else {
                    CHAT_CLOSED_EVENT_TYPE
                }
            )
        )
    }

    override fun dongleSpecs(specs: DeviceSpecs) {
        // Dongle and remote specs go through the same helper and differ only in event type, so
        // both events carry the same hwVersion and fwVersion keys.
        registerSpecs(EventBuilder.create(RCU_DONGLE_DATA), specs)
    }

    override fun remoteSpecs(specs: DeviceSpecs) {
        registerSpecs(EventBuilder.create(RCU_REMOTE_DATA), specs)
    }

    override fun dongleAttached(isAttached: Boolean) {
        // Like the chat window, attach and detach each have their own event type and carry no
        // attributes.
        analyticsLogger.log(EventBuilder.create(if (isAttached) DONGLE_ATTACHED else DONGLE_DETTACHED))
    }

    override fun accessKeyEvents(enabled: Boolean) {
        // The enabled flag is not stored as an attribute. binaryEvent records it only as the
        // outcome type: true gives CONSUMED and false gives FAILED.
        binaryEvent(ACCESS_KEYEVENTS, enabled)
    }

    override fun accessMic(enabled: Boolean) {
        binaryEvent(ACCESS_MIC, enabled)
    }

    override fun browserConnected(isConnected: Boolean) {
        binaryEvent(BROWSER_CONNECTED, isConnected)
    }

    override fun browserConnectionRejected() {
        analyticsLogger.log(EventBuilder.create(BROWSER_CONNECTION_REJECTED))
    }

    override fun cloudConnected(isConnected: Boolean) {
        binaryEvent(CLOUD_CONNECTED, isConnected)
    }

    override fun serverStatus(status: ObserveWebServerStartedUseCase.Status) {
        // The builder is created before the status is checked, but it is logged only for statuses
        // that reach the last line.
        val eventBuilder = EventBuilder.create(SERVER_STARTED)
        when (status) {
            // Started is the only success case and logs serverStarted with outcome CONSUMED.
            ObserveWebServerStartedUseCase.Status.Started -> eventBuilder.setOutcomeType(OutcomeType.CONSUMED)
            // NotStarted returns before logging, so this status produces no event and the builder
            // is dropped.
            ObserveWebServerStartedUseCase.Status.NotStarted -> return
            else -> {
                // Every other status counts as a failure. For example, a status constant named X
                // logs serverStarted with outcome FAILED and cause "X".
                eventBuilder.setOutcomeType(OutcomeType.FAILED)
                eventBuilder.set(CAUSE, status.name)
            }
        }
        analyticsLogger.log(eventBuilder)
    }

    override fun updateCapabilities(
        os: String,
        currentVersion: String,
        capabilities: String
    ) {
        analyticsLogger.log(
            EventBuilder.create(UPDATE_CAPABILITIES)
                .set(OS, os)
                .set(CURRENT_VERSION, currentVersion)
                .set(CAPABILITIES, capabilities)
        )
    }

    override fun updateAvailable() {
        analyticsLogger.log(EventBuilder.create(UPDATE_DETECTED))
    }

    override fun updateIgnored(
        fromVersion: String,
        toVersion: String
    ) {
        // The reason is always USER_PERMISSIONS, whatever the caller's situation. Only the two
        // versions come from the arguments.
        analyticsLogger.log(
            EventBuilder.create(UPDATE_IGNORED)
                .set(FROM_VERSION, fromVersion)
                .set(TO_VERSION, toVersion)
                .set(REASON, USER_PERMISSIONS)
        )
    }

    override fun updatePerformed() {
        analyticsLogger.log(EventBuilder.create(UPDATE_EXECUTED))
    }

    override fun updateFailed(
        fromVersion: String,
        toVersion: String,
        attempt: Int
    ) {
        // The attempt count is passed as an Int, unlike the version strings.
        analyticsLogger.log(
            EventBuilder.create(UPDATE_FAILED)
                .set(FROM_VERSION, fromVersion)
                .set(TO_VERSION, toVersion)
                .set(ATTEMPT, attempt)
        )
    }

    override fun firmwareUpdateAvailable() {
        analyticsLogger.log(EventBuilder.create(FIRMWARE_UPDATE_DETECTED))
    }

    override fun firmwareUpdatePerformed(isSuccess: Boolean) {
        // Success and failure share one event name and differ only in outcome: CONSUMED when
        // isSuccess is true, FAILED when it is false.
        binaryEvent(FIRMWARE_UPDATE_EXECUTED, isSuccess)
    }

    /**
     * Shared by every connection, permission and firmware event that records a yes/no result as an
     * outcome type instead of an attribute.
     */
    private fun binaryEvent(eventName: String, enabled: Boolean) {
        val eventBuilder = EventBuilder.create(eventName)
        eventBuilder.setOutcomeType(if (enabled) OutcomeType.CONSUMED else OutcomeType.FAILED)
        analyticsLogger.log(eventBuilder)
    }

    /**
     * Adds the versions to the builder it is given and then logs it. Callers supply a builder that
     * already has the right event type, so callers should not log it again.
     */
    private fun registerSpecs(eventBuilder: EventBuilder, specs: DeviceSpecs) {
        eventBuilder.set(HW_VERSION, specs.hardwareVersion.version)
        eventBuilder.set(FW_VERSION, specs.firmwareVersion.version)
        analyticsLogger.log(eventBuilder)
    }

    override fun userLogin(
        loginState: LoginState
    ) {
        // A logged-in state sends LOGIN with validSubscription set to "true" or "false" from the
        // license check. Any other state sends LOGOUT with no attributes.
        if (loginState.isLoggedIn()) {
            val eventBuilder = EventBuilder.create(LOGIN)
            eventBuilder.set(SUBSCRIPTION, loginState.getHasValidLicense().toString())
            analyticsLogger.log(eventBuilder)
        } else {
            analyticsLogger.log(EventBuilder.create(LOGOUT))
        }
    }

    /**
     * The plain click event carries only the button id.
     */
    override fun track(buttonId: String) {
        analyticsLogger.log(EventBuilder.create(BUTTON_CLICK_EVENT_TYPE).set(BUTTON_ID, buttonId))
    }

    override fun track(buttonId: String, timerViewState: TimerViewState?) {
        val builder = EventBuilder.create(BUTTON_CLICK_EVENT_TYPE)
            .set(BUTTON_ID, buttonId)
        // When timerViewState is null, the event has only buttonId. Otherwise, inside run, the
        // names id, isPaused, isFinished and time refer to the timer state's properties, and all
        // four are added.
        timerViewState?.run {
            builder.set(TIMER_ID, id)
            builder.set(TIMER_IS_PAUSED, isPaused)
            builder.set(TIMER_IS_FINISHED, isFinished)
            builder.set(TIMER_TIME, time)
        }
        analyticsLogger.log(builder)
    }

    override fun trackFtueCompleted(ftueCompleted: Boolean) {
        val builder = EventBuilder.create(FTUE_COMPLETED_EVENT_TYPE)
            .set(FTUE_FINISHED, ftueCompleted)
        analyticsLogger.log(builder)
    }

    override fun trackFtueRemind(rcuBackButton: Boolean) {
        val builder = EventBuilder.create(FTUE_REMIND_EVENT_TYPE)
        // Modality is set only when the reminder came from the remote's back button. Otherwise no
        // modality is set on the event.
        if (rcuBackButton) {
            builder.setModalityType(ModalityType.RCU)
        }
        analyticsLogger.log(builder)
    }

    override fun trackFtuePageChange(ftuePageId: FtuePageId) {
        // The page is identified by its enum constant name, so renaming a FtuePageId constant
        // changes the recorded value.
        val builder = EventBuilder.create(FTUE_PAGE_CHANGE_EVENT_TYPE)
            .set(FTUE_PAGE_ID, ftuePageId.name)
        analyticsLogger.log(builder)
    }

    override fun trackAnnotationsVisibility(visibility: DrawableOverlayEvents.Visibility) {
        val builder = EventBuilder.create(ANNOTATIONS_VISIBILITY_EVENT_TYPE)
            .set(ANNOTATIONS_VISIBILITY_OPERATION, visibility.operation)
        analyticsLogger.log(builder)
    }

    override fun trackAnnotationsColor(color: String) {
        val builder = EventBuilder.create(ANNOTATIONS_COLOR_EVENT_TYPE)
            .set(ANNOTATIONS_COLOR, color)
        analyticsLogger.log(builder)
    }

    override fun trackAnnotationsTool(tool: String) {
        val builder = EventBuilder.create(ANNOTATIONS_TOOL_EVENT_TYPE)
            .set(ANNOTATIONS_TOOL, tool)
        analyticsLogger.log(builder)
    }

    override fun trackAnnotationsAction(action: DrawableOverlayEvents.Action, explicit: Boolean?) {
        val builder = EventBuilder.create(ANNOTATIONS_ACTION_EVENT_TYPE)
            .set(ANNOTATIONS_ACTION, action.action)
        // A null explicit leaves the attribute out, so the log can tell "not known" apart from
        // true or false.
        explicit?.also {
            builder.set(ANNOTATIONS_ACTION_EXPLICIT, it)
        }
        analyticsLogger.log(builder)
    }

    override fun trackSpotlightVisibility(visibility: DrawableOverlayEvents.Visibility) {
        // Uses the same attribute key and operation value as the annotations visibility event.
        // Only the event type separates the two.
        val builder = EventBuilder.create(SPOTLIGHT_VISIBILITY_EVENT_TYPE)
            .set(SPOTLIGHT_VISIBILITY_OPERATION, visibility.operation)
        analyticsLogger.log(builder)
    }

    override fun trackSpotlightTool(tool: String) {
        val builder = EventBuilder.create(SPOTLIGHT_TOOL_EVENT_TYPE)
            .set(SPOTLIGHT_TOOL, tool)
        analyticsLogger.log(builder)
    }

    override fun trackSpotlightSearch() {
        // Search and permission-error events carry no attributes, only their event type.
        val builder = EventBuilder.create(SPOTLIGHT_SEARCH)
        analyticsLogger.log(builder)
    }

    override fun trackSpotlightPermissionError() {
        val builder = EventBuilder.create(SPOTLIGHT_PERMISSIONS_ERROR)
        analyticsLogger.log(builder)
    }

    override fun trackSpotlightAction(action: DrawableOverlayEvents.Action) {
        val builder = EventBuilder.create(SPOTLIGHT_ACTION_EVENT_TYPE)
            .set(SPOTLIGHT_ACTION, action.action)
        analyticsLogger.log(builder)
    }

    /**
     * Holds the event-type names and attribute keys sent to the analytics backend, so changing any
     * value changes how past and future events are grouped there. Annotation and spotlight keys
     * share the values "operation", "tool" and "action" and rely on the event type to tell them
     * apart.
     */
    companion object {
        const val BUTTON_CLICK_EVENT_TYPE = "ButtonClick"

        const val CHAT_MUTED_EVENT_TYPE = "ChatMuted"

        const val CHAT_OPENED_EVENT_TYPE = "ChatOpened"

        const val CHAT_CLOSED_EVENT_TYPE = "ChatClosed"

        const val FTUE_COMPLETED_EVENT_TYPE = "FtueCompleted"

        const val FTUE_PAGE_CHANGE_EVENT_TYPE = "FtuePageChange"

        const val FTUE_REMIND_EVENT_TYPE = "FtueRemind"

        const val BUTTON_ID = "buttonId"

        const val CHAT_MUTED = "muted"

        const val TIMER_ID = "timerId"

        const val TIMER_IS_PAUSED = "timerPaused"

        const val TIMER_IS_FINISHED = "timerFinished"

        const val TIMER_TIME = "timerTime"

        const val FTUE_PAGE_ID = "ftuePageId"

        const val FTUE_FINISHED = "ftueFinished"

        const val DONGLE_ATTACHED = "usbDongleIn"

        const val DONGLE_DETTACHED = "usbDongleOut"

        const val ACCESS_KEYEVENTS = "accessKeyEvents"

        const val ACCESS_MIC = "accessMic"

        const val LOGIN = "login"

        const val LOGOUT = "logout"

        const val SUBSCRIPTION = "validSubscription"

        const val BROWSER_CONNECTED = "chromeExtensionConnected"

        const val CLOUD_CONNECTED = "cloudConnected"

        const val SERVER_STARTED = "serverStarted"

        const val CAUSE = "cause"

        const val UPDATE_CAPABILITIES = "updateCapabilities"

        const val OS = "os"

        const val CURRENT_VERSION = "currentVersion"

        const val CAPABILITIES = "capabilities"

        const val UPDATE_DETECTED = "updateDetected"

        const val UPDATE_IGNORED = "updateIgnored"

        const val REASON = "reason"

        const val USER_PERMISSIONS = "userPermissions"

        const val UPDATE_EXECUTED = "updateExecuted"

        const val UPDATE_FAILED = "updateFailed"

        const val FROM_VERSION = "fromVersion"

        const val TO_VERSION = "toVersion"

        const val ATTEMPT = "attempt"

        const val FIRMWARE_UPDATE_DETECTED = "firmwareUpdateDetected"

        const val FIRMWARE_UPDATE_EXECUTED = "firmwareUpdateExecuted"

        const val BROWSER_CONNECTION_REJECTED = "chromeExtensionConnectionRejected"

        const val RCU_DONGLE_DATA = "rcuDongle"

        const val RCU_REMOTE_DATA = "rcuRemote"

        const val HW_VERSION = "hwVersion"

        const val FW_VERSION = "fwVersion"

        const val ANNOTATIONS_VISIBILITY_EVENT_TYPE = "annotationsVisibility"

        const val ANNOTATIONS_VISIBILITY_OPERATION = "operation"

        const val ANNOTATIONS_COLOR_EVENT_TYPE = "annotationsSelectColor"

        const val ANNOTATIONS_COLOR = "color"

        const val ANNOTATIONS_TOOL_EVENT_TYPE = "annotationsSelectTool"

        const val ANNOTATIONS_TOOL = "tool"

        const val ANNOTATIONS_ACTION_EVENT_TYPE = "annotationsAction"

        const val ANNOTATIONS_ACTION = "action"

        const val ANNOTATIONS_ACTION_EXPLICIT = "explicit"

        const val SPOTLIGHT_VISIBILITY_EVENT_TYPE = "spotlightVisibility"

        const val SPOTLIGHT_VISIBILITY_OPERATION = "operation"

        const val SPOTLIGHT_TOOL_EVENT_TYPE = "spotlightSelectTool"

        const val SPOTLIGHT_TOOL = "tool"

        const val SPOTLIGHT_SEARCH = "spotlightSearch"

        const val SPOTLIGHT_PERMISSIONS_ERROR = "spotlightPermissionsError"

        const val SPOTLIGHT_ACTION_EVENT_TYPE = "spotlightAction"

        const val SPOTLIGHT_ACTION = "action"
    }
}
