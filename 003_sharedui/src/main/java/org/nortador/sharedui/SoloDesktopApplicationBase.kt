/*
 * Runs a desktop overlay assistant on JavaFX. start styles an invisible owner stage, builds an
 * always-on-top transparent container stage around a SoloContainer sized and scaled to the current
 * screen, then wires the tray icon, the quit confirmation, the region-change delegate and the
 * view-model subscriptions. initViewModels launches one coroutine per flow on lifecycleScope; each
 * forwards state into the container, overlays, dice or FTUE stages, often through collector
 * classes that are handed this instance. Whenever the container's content size changes it calls
 * resizeStage, which rescales and repositions the stage and minimizes or restores the window.
 * Scale transforms, the dice and FTUE stages, and a short-lived tray-focus flag are mutable state
 * shared across these paths.
 */
package org.nortador.sharedui

import java.util.concurrent.atomic.AtomicBoolean
import javafx.application.Platform
import javafx.beans.InvalidationListener
import javafx.event.EventHandler
import javafx.scene.Scene
import javafx.scene.paint.Color
import javafx.scene.transform.Scale
import javafx.scene.transform.Transform
import javafx.stage.Modality
import javafx.stage.Stage
import javafx.stage.StageStyle
import javafx.stage.WindowEvent
import kotlin.Lazy
import kotlin.math.abs
import kotlin.math.max
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.sharedui.alertdialog.AlertDialog
import org.nortador.sharedui.annotations.AnnotationsOverlayScreen
import org.nortador.sharedui.annotations.toDrawingTool
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.dice.DiceSceneProvider
import org.nortador.sharedui.fxviews.SoloContainer
import org.nortador.sharedui.fxviews.avatar.DisambiguationList
import org.nortador.sharedui.fxviews.ftue.FTUEListener
import org.nortador.sharedui.fxviews.ftue.FtueContainerPane
import org.nortador.sharedui.fxviews.ftue.FtuePageId
import org.nortador.sharedui.fxviews.tray.TrayIcon
import org.nortador.sharedui.fxviews.utils.getFocusObservable
import org.nortador.sharedui.fxviews.utils.setCoordinates
import org.nortador.sharedui.fxviews.utils.setCoordinatesImmediately
import org.nortador.sharedui.fxviews.utils.SystemSoundManager
import org.nortador.sharedui.fxviews.widget.WidgetListener
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.regionselection.RegionConfirmationDialog
import org.nortador.sharedui.regionselection.RegionSelectionDialog
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.search.SpotlightOverlayScreen
import org.nortador.sharedui.utils.ClickEvents
import org.nortador.sharedui.utils.JavaFxBaseApp
import org.nortador.sharedui.utils.RecommendationEvents
import org.nortador.sharedui.utils.SilentlyIgnoredUiException
import org.nortador.sharedui.utils.SystemOs
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.utils.calculateFtueScaleFactor
import org.nortador.sharedui.utils.calculateOverlayScaleFactor
import org.nortador.sharedui.utils.runUiRetrying
import org.nortador.sharedui.utils.targetOs
import org.nortador.sharedui.viewmodels.AnnotationsUIEvent
import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.AvatarViewModel
import org.nortador.sharedui.viewmodels.DiceViewModel
import org.nortador.sharedui.viewmodels.ExtendedTimersViewModel
import org.nortador.sharedui.viewmodels.FTUEViewModel
import org.nortador.sharedui.viewmodels.RecommendationViewModel
import org.nortador.sharedui.viewmodels.SpotlightUIEvent
import org.nortador.sharedui.viewmodels.SpotlightViewModel
import org.nortador.sharedui.viewmodels.StatusViewModel
import org.nortador.sharedui.viewmodels.StickyNotificationViewModel
import org.nortador.sharedui.viewmodels.ToolbarViewModel
import org.nortador.sharedui.viewmodels.WidgetViewModel
import org.nortador.sharedui.viewmodels.usecases.ChangeRegionUseCase
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState
import org.nortador.sharedui.viewmodels.usecases.ExtendedTimersUseCase
import org.nortador.sharedui.viewmodels.usecases.GetApplicationName
import org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.Operation
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.QuitOrRestartBroadcastUseCase
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase

/**
 * Subclasses supply every abstract dependency below. The class also serves as the
 * ChangeRegionUseCase delegate, which start registers.
 */
abstract class SoloDesktopApplicationBase : JavaFxBaseApp(), ChangeRegionUseCase.Delegate {

    /**
     * Stays null until the runLater block in start creates it, so tray state updates that arrive
     * earlier are dropped by the safe call in the trayIconState collector.
     */
    internal var trayIcon: TrayIcon? = null
    /**
     * Both lateinit fields are assigned only in start; touching them before start runs throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var soloContainer: SoloContainer
    internal lateinit var containerStage: Stage
    /**
     * The dice stage currently shown, or null when no result is displayed.
     */
    private var diceStage: Stage? = null
    /**
     * The Scale most recently added to the container's root. resizeStage keeps it so it can remove
     * it before adding the next one; without that, each resize would stack another scale on top of
     * the previous ones.
     */
    private var overlayTransform: Transform? = null
    /**
     * Plays the same role as overlayTransform, but for the FTUE stage's root in setFtuePosition.
     */
    private var ftueTransform: Transform? = null
    /**
     * The pending 10 s clear of class-notes text; a newer transcript cancels it.
     */
    private var classNotesDismissJob: Job? = null
    /**
     * True for 500 ms after a tray click, so the Windows focus listener does not toggle the
     * toolbar a second time for the same click.
     */
    private val isFocusAcquiredFromTrayIcon = AtomicBoolean(false)

    abstract val statusViewModel: StatusViewModel
    abstract val avatarViewModel: AvatarViewModel
    abstract val extendedTimersViewModel: ExtendedTimersViewModel
    abstract val timersUseCase: ExtendedTimersUseCase
    abstract val widgetViewModel: WidgetViewModel
    abstract val toolbarViewModel: ToolbarViewModel
    abstract val ftueViewModel: FTUEViewModel
    abstract val recommendationViewModel: RecommendationViewModel

    abstract val loginFunction: () -> Unit
    abstract val installBrowserExtension: () -> Unit
    abstract val openAccessibilitySettings: () -> Unit
    abstract val reRequestMicrophonePermissions: () -> Unit
    abstract val openHelpFunction: () -> Unit

    abstract val quitAppRequestUseCase: QuitAppRequestUseCase
    abstract val quitOrRestartBroadcastUseCase: QuitOrRestartBroadcastUseCase
    abstract val changeRegionUseCase: ChangeRegionUseCase
    abstract val hideAppNotificationUseCase: HideAppNotificationUseCase
    abstract val requestAttentionNotificationUseCase: RequestAttentionNotificationUseCase
    abstract val currentScreenState: CurrentScreenState
    abstract val getApplicationName: GetApplicationName
    abstract val batteryLevelUseCase: ObserveRcuBatteryLevelUseCase
    abstract val localizationContextFlow: StateFlow<LocalizationContext>
    abstract val clickEvents: ClickEvents

    abstract val recommendationEvents: RecommendationEvents
    abstract val uiHelper: UIHelper

    abstract val stickyNotificationViewModel: StickyNotificationViewModel

    abstract val viewModelScope: CoroutineScope

    abstract val annotationsViewModel: AnnotationsViewModel
    abstract val annotationsOverlayScreen: Lazy<AnnotationsOverlayScreen>
    abstract val isAnnotationsEnabled: Boolean

    abstract val spotlightViewModel: SpotlightViewModel
    abstract val spotlightOverlayScreen: Lazy<SpotlightOverlayScreen>
    abstract val isSpotlightEnabled: Boolean

    abstract val diceSceneProvider: DiceSceneProvider
    abstract val diceViewModel: DiceViewModel

    abstract val observeTranscriptionModeUseCase: ObserveTranscriptionModeUseCase
    abstract val observeUserTranscriptionUseCase: ObserveUserTranscriptionUseCase

    /**
     * Built during construction with the base class's lifecycleScope, before any subclass property
     * is initialized.
     */
    internal val systemSoundManager = SystemSoundManager(this.lifecycleScope)

    companion object {
        private const val IS_DEBUG = false
    }

    /**
     * Final so that every subclass gets the same stage setup order. The primary stage passed in is
     * only styled here and used as the owner of the container stage; start never calls show on it.
     */
    final override fun start(stage: Stage) {
        stage.title = "${getApplicationName()} Primary"
        logger.info { "Starting stage ..." }

        stage.initStyle(StageStyle.TRANSPARENT)
        stage.isAlwaysOnTop = true

        // The screen bounds are read once; later resizes read the visual bounds again on every
        // call.
        val screenBounds = currentScreenState.currentScreenBounds

        // The focus listener and close handler are attached before the stage is shown, so the
        // first focus change and any close request are already handled.
        containerStage = Stage().apply {
            initStyle(StageStyle.TRANSPARENT)
            isResizable = false
            isAlwaysOnTop = true
            title = getApplicationName()
            initOwner(stage)
            initModality(Modality.NONE)
            registerForStageFocusChanges(this)
            listenForAppBeingClosedFromTrayIcon(this)
        }

        // Queued with runLater, so the native flags are applied after start returns and the
        // container stage has been shown.
        setWindowsFlags()

        // The container calls this lambda with its content width and height, so every size change
        // of the content goes through resizeStage.
        soloContainer = SoloContainer(localizationContextFlow, viewModelScope) { w, h ->
            resizeStage(containerStage, w, h)
        }

        soloContainer.setWidgetListener(StartWidgetListener(this))

        // The scene starts as large as the whole screen; the runLater blocks below shrink the
        // stage to the laid-out content.
        val scene = Scene(soloContainer, screenBounds.width, screenBounds.height)
        val overlayScaleFactor = currentScreenState.currentScreenVisualBounds.calculateOverlayScaleFactor()

        scene.stylesheets.add(
            javaClass.getResource("/styles/solo.css")?.toExternalForm()
        )

        containerStage.apply {
            // Puts the scaled scene's right edge on the screen's right edge, but never left of
            // minX. Example: minX 0, maxX 1920, scene width 1920 and factor 0.5 gives x = 1920 -
            // 960 = 960; with factor 1 it gives x = 0.
            x = (screenBounds.maxX - scene.width * overlayScaleFactor).coerceAtLeast(screenBounds.minX)
            y = 0.0

            // Runs after the current pulse, once the container has a layout size. The width is
            // capped at the screen width and the height is not capped.
            Platform.runLater {
                containerStage.height = soloContainer.height * overlayScaleFactor
                containerStage.width = (soloContainer.width * overlayScaleFactor).coerceAtMost(screenBounds.width)
                containerStage.setCoordinates(
                    bounds = screenBounds
                )
            }

            scene.fill = Color.TRANSPARENT
            this.scene = scene
            isAlwaysOnTop = true

            show()

            // Queued after show, so calculatedWidth and calculatedHeight reflect a laid-out,
            // visible container.
            Platform.runLater {
                resizeStage(containerStage, soloContainer.calculatedWidth, soloContainer.calculatedHeight)
            }
        }

        // Created on the FX thread after start returns. Seeding the icon with the current value
        // covers any update the trayIconState collector dropped while trayIcon was still null.
        Platform.runLater {
            trayIcon = TrayIcon(::onTrayIconClicked).apply {
                state = statusViewModel.trayIconState.value
            }
        }

        // Quit requests from elsewhere in the app open the same confirmation dialog that closing
        // the window does.
        quitAppRequestUseCase.setQuitRequestHandler {
            handleCloseRequest()
        }
        changeRegionUseCase.delegate = this

        // Called last because several collectors write into soloContainer, which must already be
        // assigned.
        initViewModels()

        logger.info { "Stage started" }
    }

    /**
     * Consuming the request keeps the window open and shows the quit confirmation instead. Events
     * that another handler already consumed are left alone.
     */
    private fun listenForAppBeingClosedFromTrayIcon(primaryStage: Stage) {
        primaryStage.onCloseRequest = EventHandler { event: WindowEvent ->
            if (event.eventType == WindowEvent.WINDOW_CLOSE_REQUEST && !event.isConsumed) {
                event.consume()
                handleCloseRequest()
            }
        }
    }

    /**
     * Cancel and close only hide the dialog. Quit broadcasts Operation.Quit before exitProcess(0)
     * ends the JVM, so listeners hear about it before the process ends.
     */
    private fun handleCloseRequest() {
        Platform.runLater {
            val alert = AlertDialog(
                title = Strings.NORTADOR_ORIGIN,
                message = Strings.EXIT_CONFIRMATION_MESSAGE,
                cancelText = Strings.EXIT_CONFIRMATION_BUTTON_CANCEL,
                positiveText = Strings.EXIT_CONFIRMATION_BUTTON_QUIT,
                onCancelClicked = { it.hideDialog() },
                onCloseClicked = { it.hideDialog() },
                onPositiveClicked = { dialog ->
                    quitOrRestartBroadcastUseCase.notifyOperation(Operation.Quit)
                    dialog.hideDialog()
                    exitProcess(0)
                }
            )
            try {
                // Retries showing the dialog while it throws IllegalStateException. If it still
                // fails with that exception, the failure is reported as a silently ignored UI
                // error and the app keeps running.
                runUiRetrying(10, 100, { it is IllegalStateException }) {
                    alert.showDialog()
                }
            } catch (ex: IllegalStateException) {
                CrashReporter.instance.captureException(
                    SilentlyIgnoredUiException("Unable to display Quit dialog", ex)
                )
            }
        }
    }

    override fun showChangeRegionFlow(current: Region) {
        Platform.runLater {
            // Written by the save callback; it stays null if the user closes the dialog.
            var selection: Region? = null
            val choiceDialog = RegionSelectionDialog(
                current = current,
                onCloseClicked = { dialog ->
                    dialog.hideDialog()
                },
                onSaveClicked = { dialog, region ->
                    dialog.hideDialog()
                    selection = region
                },
            )
            choiceDialog.showDialog()

            // selection is read as soon as showDialog returns, so it is set only if the save
            // callback has run by then. Choosing the current region again does nothing.
            selection?.let { region ->
                if (region != current) {
                    // setRegion is a suspend call, so proceeding launches it on lifecycleScope
                    // after the dialog hides.
                    val confirmationDialog = RegionConfirmationDialog(
                        selectedRegion = region,
                        onProceedClicked = { dialog, _ ->
                            dialog.hideDialog()
                            lifecycleScope.launch { changeRegionUseCase.setRegion(region) }
                        },
                        onCancelClicked = { it.hideDialog() },
                        onCloseClicked = { it.hideDialog() },
                    )
                    confirmationDialog.showDialog()
                }
            }
        }
    }

    /**
     * Active only on Windows. Any focus gain toggles the toolbar, except within the 500 ms after a
     * tray click.
     */
    private fun registerForStageFocusChanges(stage: Stage) {
        if (targetOs == SystemOs.WINDOWS) {
            stage.focusedProperty().addListener(InvalidationListener {
                if (stage.focusedProperty().value && isFocusAcquiredFromTrayIcon.get() != true) {
                    onFocusChanged()
                }
            })
        } else {
            logger.debug { "Stage focus change listener not defined for $targetOs" }
        }
    }

    private fun setWindowsFlags() {
        Platform.runLater {
            uiHelper.setWindowFlags()
        }
    }

    /**
     * The flag resets after 500 ms. Clicking again inside that window sets it again and starts
     * another reset.
     */
    private fun onFocusAcquiredFromTrayIcon() {
        isFocusAcquiredFromTrayIcon.set(true)

        this.lifecycleScope.launch {
            delay(500)
            isFocusAcquiredFromTrayIcon.set(false)
        }
    }

    /**
     * Sets the focus guard before toggling the toolbar, so a focus gain caused by the click is not
     * toggled a second time.
     */
    internal fun onTrayIconClicked() {
        onFocusAcquiredFromTrayIcon()
        widgetViewModel.toggleToolbarVisibility()

        avatarViewModel.onAvatarEvent(SoloAvatarEvent.TrayIconClicked)

        clickEvents.track("TRAY_ICON")
    }

    private fun onFocusChanged() {
        widgetViewModel.toggleToolbarVisibility()
    }

    /**
     * Scales the content size into stage pixels and anchors the scale at the top right. If the
     * content is empty and no overlay is open, the window is minimized; otherwise it is restored.
     */
    internal fun resizeStage(stage: Stage, w: Double, h: Double) {
        val currentScreenBounds = currentScreenState.currentScreenVisualBounds

        val scaleFactor = currentScreenBounds.calculateOverlayScaleFactor()

        // Rounds half up, keeps at least 1 px, scales, then caps at the visual width. Example: w
        // 199.6 with factor 1.25 gives 200 * 1.25 = 250; w 0 gives 1 * 1.25 = 1.25.
        stage.width = max((w + 0.5).toInt().toDouble(), 1.0).times(scaleFactor)
            .coerceAtMost(currentScreenBounds.width)
        stage.height = max((h + 0.5).toInt().toDouble(), 1.0).times(scaleFactor)

        // The previous Scale is removed before the new one is added. Pivot (stage.width, 0) keeps
        // the top-right corner fixed while the root scales.
        stage.scene?.root?.apply {
            overlayTransform?.let { transforms.remove(it) }
            overlayTransform = Scale(
                /* x = */ scaleFactor,
                /* y = */ scaleFactor,
                /* pivotX = */ stage.width,
                /* pivotY = */ 0.0
            ).also { transforms.add(it) }
        }

        stage.setCoordinatesImmediately(currentScreenBounds)

        // The FTUE pane's enabled state depends on the new stage height, so it is checked again
        // after every resize.
        checkFtueCollision(stage.height)

        // Tests the raw w and h, not the 1 px minimum above, so empty content still counts as
        // empty. Visible annotations or spotlight keep the window restored.
        if ((w <= 0 || h <= 0)
            && annotationsViewModel.annotationsState.value.visible.not()
            && spotlightViewModel.spotlightState.value.visible.not()) {
            lifecycleScope.launch {
                hideAppNotificationUseCase()
            }

            uiHelper.deactivateWindow()
            uiHelper.unHide()
            uiHelper.minimize()
        } else {
            uiHelper.restore()
        }
    }

    /**
     * Each flow is collected in its own coroutine on lifecycleScope. These coroutines run until
     * that scope ends.
     */
    private fun initViewModels() {
        lifecycleScope.launch {
            // Only changes to baseAvatarStateData reach the collector; changes to other avatar
            // fields are skipped.
            avatarViewModel.avatarState
                .distinctUntilChangedBy { it.baseAvatarStateData }
                .collect(AvatarStateCollector(this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch {
            stickyNotificationViewModel.viewState
                .collect { newState ->
                    soloContainer.setStickyNotificationState(newState)
                }
        }

        // collectLatest cancels a FocusStealHandler call that is still running when a newer focus
        // value arrives.
        lifecycleScope.launch {
            getFocusObservable(
                avatarFlow = avatarViewModel.avatarState,
                widgetFlow = widgetViewModel.widgetState
            ).collectLatest(FocusStealHandler(this@SoloDesktopApplicationBase)::invoke)
        }

        // distinctUntilChanged means the alert sound reacts only when the mic press state flips,
        // not when the same value repeats.
        lifecycleScope.launch {
            statusViewModel.isMicPressed
                .distinctUntilChanged()
                .collect(AlertSoundCollector(this@SoloDesktopApplicationBase))
        }

        // Updates are dropped while trayIcon is null; the icon reads the current value when it is
        // created.
        lifecycleScope.launch {
            statusViewModel.trayIconState
                .collect { state ->
                    trayIcon?.state = state
                }
        }

        lifecycleScope.launch {
            widgetViewModel.widgetState
                .collect(WidgetStateCollector(this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch {
            statusViewModel.avatarEvent
                .collect { avatarEvent ->
                    avatarViewModel.onAvatarEvent(avatarEvent)
                }
        }

        // Each change of toolbar visibility reaches the avatar. distinctUntilChanged() keeps
        // repeated true or false values from reapplying visibility.
        lifecycleScope.launch {
            ToolbarVisibilityFlow(widgetViewModel.widgetState)
                .distinctUntilChanged()
                .collect(ToolbarVisibilityCollector(this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch {
            ftueViewModel.ftueState.collect(FtueVisibilityCollector(this@SoloDesktopApplicationBase))
        }

        // Every emission calls show or hide again, even if the visibility is unchanged.
        lifecycleScope.launch {
            annotationsViewModel.annotationsState.collect { state ->
                if (state.visible) showAnnotations() else hideAnnotations()
            }
        }

        lifecycleScope.launch {
            spotlightViewModel.spotlightState.collect { state ->
                if (state.visible) showSpotlight() else hideSpotlight()
            }
        }

        lifecycleScope.launch {
            diceViewModel.diceState.collect(DiceStateCollector(this@SoloDesktopApplicationBase))
        }

        // Each of these handlers runs until its coroutine is cancelled, because it never returns.
        lifecycleScope.launch {
            handleAnnotationsUIEvents()
        }

        lifecycleScope.launch {
            handleSpotlightUIEvents()
        }

        lifecycleScope.launch {
            toolbarViewModel.toolbarState.collect { state ->
                soloContainer.setToolbarState(state)
            }
        }

        lifecycleScope.launch {
            // Reacts only when the inner avatarState kind changes, and only when it becomes a
            // recommendation. collectLatest drops a handler that is still running when a newer
            // state arrives.
            RecommendationFilteredFlow(avatarViewModel.avatarState
                .distinctUntilChangedBy { avatarState -> avatarState.baseAvatarStateData.avatarState })
                .collectLatest(RecommendationShownHandler(this@SoloDesktopApplicationBase)::invoke)
        }

        lifecycleScope.launch {
            recommendationViewModel
                .avatarEvents
                .collect { event ->
                    avatarViewModel.onAvatarEvent(event)
                }
        }

        // Starts the status view model's observation after the collectors above have been
        // launched.
        statusViewModel.startObserving()

        lifecycleScope.launch {
            observeTranscriptionModeUseCase.isInTranscriptionModeState
                .collect(ClassNotesStateCollector(this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch {
            observeUserTranscriptionUseCase.finalUnprocessedTranscription
                .collect(ClassNotesTranscriptCollector(this@SoloDesktopApplicationBase))
        }
    }

    /**
     * Every call cancels the pending clear and starts a new one, so only the newest transcript's
     * timer can clear the text.
     */
    internal fun automaticallyDismissClassnotesTranscription() {
        // auto dismiss the text 10 s after the newest transcript: the earlier transcript's clear
        // is cancelled
        classNotesDismissJob?.cancel()
        classNotesDismissJob = lifecycleScope.launch {
            // After 10 s the visible text is cleared. The enabled flag is read again so that a
            // session which ended meanwhile is shown as inactive.
            delay(10000)
            val isActive = observeTranscriptionModeUseCase.isInNotesTranscriptionMode()
            soloContainer.setClassNotesState(isActive, "")
        }
    }

    /**
     * The return type is Nothing because SharedFlow.collect never completes. Events that arrive
     * before the overlay has been lazily created are dropped, rather than creating the overlay
     * just to apply them.
     */
    private suspend fun handleAnnotationsUIEvents(): Nothing = annotationsViewModel.triggerEvent.collect { event ->
        if (annotationsOverlayScreen.isInitialized().not()) return@collect

        when (event) {
            AnnotationsUIEvent.Undo -> annotationsOverlayScreen.value.undo()
            AnnotationsUIEvent.Redo -> annotationsOverlayScreen.value.redo()
            is AnnotationsUIEvent.Clear -> annotationsOverlayScreen.value.clear(event.explicit)
            is AnnotationsUIEvent.ChangeColor -> annotationsOverlayScreen.value.setPaintColor(event.color)
            is AnnotationsUIEvent.ChangeTool -> annotationsOverlayScreen.value.setDrawingTool(
                event.tool.toDrawingTool()
            )
        }
    }

    /**
     * Uses the same drop-until-created rule for the spotlight overlay; Undo is the only event
     * handled.
     */
    private suspend fun handleSpotlightUIEvents(): Nothing = spotlightViewModel.triggerEvent.collect { event ->
        if (spotlightOverlayScreen.isInitialized().not()) return@collect

        when (event) {
            SpotlightUIEvent.Undo -> spotlightOverlayScreen.value.undo()
        }
    }

    /**
     * Reading value creates the overlay on its first show, but only when annotations are enabled.
     * The listener is reassigned on every show.
     */
    internal fun showAnnotations() {
        if (isAnnotationsEnabled) {
            annotationsOverlayScreen.value.apply {
                listener = annotationsViewModel
                show()
            }
        }
    }

    /**
     * Checking isInitialized keeps a hide from creating an overlay that was never shown.
     */
    internal fun hideAnnotations() {
        if (annotationsOverlayScreen.isInitialized()) {
            annotationsOverlayScreen.value.hide()
        }
    }

    /**
     * Unlike annotations, showing goes through checkPermissionsAndShow.
     */
    internal fun showSpotlight() {
        if (isSpotlightEnabled) {
            spotlightOverlayScreen.value.apply {
                listener = spotlightViewModel
                checkPermissionsAndShow()
            }
        }
    }

    internal fun hideSpotlight() {
        if (spotlightOverlayScreen.isInitialized()) {
            spotlightOverlayScreen.value.hide()
        }
    }

    /**
     * Each result builds a fresh stage from a new scene supplied by diceSceneProvider.
     */
    internal fun showDice(result: Int) {
        // A second result before a hide replaces the first stage, which is hidden here.
        diceStage?.hide()
        diceStage = Stage(StageStyle.TRANSPARENT).apply {
            isAlwaysOnTop = true
            title = "Dice result"
            scene = diceSceneProvider.createDiceScene(result)
            show()
        }
    }

    internal fun hideDice() {
        diceStage?.hide()
        diceStage = null
    }

    internal var ftueStage: Stage? = null

    /**
     * Any open FTUE stage is closed first, so at most one FTUE stage is held. Back button and
     * remind-later dismiss with true; done-not-show-again dismisses with false.
     */
    internal fun showFtue() {
        ftueStage?.close()

        val mainPane = FtueContainerPane().apply {
            listener = object : FTUEListener {

                override fun pageChange(pageId: FtuePageId) {
                    clickEvents.trackFtuePageChange(
                        ftuePageId = pageId
                    )
                }

                override fun backButtonClicked() {
                    ftueViewModel.dismissFtue(true)
                    clickEvents.trackFtueRemind(
                        rcuBackButton = true
                    )
                }

                override fun doneNotShowAgain(finished: Boolean) {
                    ftueViewModel.dismissFtue(false)
                    clickEvents.trackFtueCompleted(
                        ftueCompleted = finished
                    )
                }

                override fun doneRemindMeLater() {
                    ftueViewModel.dismissFtue(true)
                    clickEvents.trackFtueRemind(
                        rcuBackButton = false
                    )
                }

                // Clears the avatar to hidden and escapes both the toolbar and its popup menu.
                override fun enableFtueClicked() {
                    avatarViewModel.onAvatarEvent(BaseAvatarEvent.ClearToHidden)
                    widgetViewModel.onToolbarEscapeClick()
                    widgetViewModel.onToolbarPopupMenuEscapeClick()
                }
            }
        }

        val ftueCssFile = javaClass.getResource("/styles/solo.css")?.toExternalForm()
        // 360 x 612 is the unscaled FTUE size; setFtuePosition multiplies it by the FTUE scale
        // factor.
        val ftueScene = Scene(
            mainPane,
            360.0,
            612.0
        ).apply {
            stylesheets.add(ftueCssFile)
            fill = Color.TRANSPARENT
        }

        ftueStage = Stage(StageStyle.TRANSPARENT).apply {
            isAlwaysOnTop = true
            title = "Sample Assistant FTUE"
            scene = ftueScene
            // The position is set once before show and again in a coroutine on the main
            // dispatcher, which runs after show has returned.
            setFtuePosition(this)

            show()

            MainScope().launch {
                setFtuePosition(this@apply)
            }
        }

        // One second after the FTUE opens, the avatar shows the FTUE greeting as a cloud response.
        lifecycleScope.launch {
            delay(1000)
            avatarViewModel.onAvatarEvent(BaseAvatarEvent.CloudResponseReceived(Strings.FTUE_HI_NORTADOR))
        }
    }

    /**
     * Sizes the stage to 360 x 612 times the scale and leaves a margin of 16 scaled px from the
     * right and bottom edges (376 - 360 and 628 - 612). Example: factor 1, maxX 1920, maxY 1040
     * gives x 1544 and y 412.
     */
    internal fun setFtuePosition(ftueStage: Stage) {
        val primaryScreenBounds = currentScreenState.currentScreenVisualBounds
        val scaleFactor = primaryScreenBounds.height.calculateFtueScaleFactor()
        ftueStage.width = 360.0 * scaleFactor
        ftueStage.height = 612.0 * scaleFactor
        ftueStage.x = primaryScreenBounds.maxX - 376.0 * scaleFactor
        ftueStage.y = primaryScreenBounds.maxY - 628.0 * scaleFactor

        // The old Scale is replaced, not stacked. Pivot (0, 0) scales the root from its top-left
        // corner.
        ftueTransform?.let { ftueStage.scene.root.transforms.remove(it) }
        ftueTransform = Scale(
            /* x = */ scaleFactor,
            /* y = */ scaleFactor,
            /* pivotX = */ 0.0,
            /* pivotY = */ 0.0
        ).also { ftueStage.scene.root.transforms.add(it) }
    }

    internal fun hideFtue() {
        ftueStage?.close()
        ftueStage = null
    }

    /**
     * Does nothing while no FTUE stage exists. The pane is enabled only when |y| exceeds
     * avatarHeight minus 20. Example: an avatar height of 300 needs |y| > 280, so y 412 enables it
     * and y 250 disables it.
     */
    private fun checkFtueCollision(avatarHeight: Double) {
        ftueStage?.let { stg ->
            val primaryScreenBounds = currentScreenState.currentScreenVisualBounds
            logger.debug { "checkFtueCollision" }
            logger.debug { "screenBounds: $primaryScreenBounds" }
            logger.debug { "avatarHeight: $avatarHeight" }
            logger.debug { "stg.y: ${stg.y}" }
            val scene = stg.scene
            val root = scene.root
            if (root is FtueContainerPane) {
                root.enableDisable(abs(stg.y) > avatarHeight - 20)
            }
        }
    }

    /**
     * MAX_ITEM_COUNT is shared by every DisambiguationList, so this one call sets the limit for
     * all of them. Example: a visual height of 768 is not below 600 or 690 but is below 790, so
     * the limit becomes 6.
     */
    internal fun configureViewsForTheScreen() {
        val primaryScreenBounds = currentScreenState.currentScreenVisualBounds

        val screenHeight = primaryScreenBounds.height
        when {
            screenHeight < 600 -> {
                DisambiguationList.MAX_ITEM_COUNT = 4
            }

            screenHeight < 690 -> {
                DisambiguationList.MAX_ITEM_COUNT = 5
            }

            screenHeight < 790 -> {
                DisambiguationList.MAX_ITEM_COUNT = 6
            }

            screenHeight < 870 -> {
                DisambiguationList.MAX_ITEM_COUNT = 7
            }

            else -> {
                DisambiguationList.MAX_ITEM_COUNT = 8
            }
        }
    }

    /**
     * Final, so subclasses cannot change it. It clears only the avatar, status and widget view
     * models.
     */
    final override fun stop() {
        avatarViewModel.onClearViewModel()
        statusViewModel.onClearViewModel()
        widgetViewModel.onClearViewModel()
    }
}
