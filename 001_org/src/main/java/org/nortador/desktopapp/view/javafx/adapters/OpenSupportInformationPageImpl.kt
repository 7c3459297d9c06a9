/*
 * Collects support details about the app, the USB dongle and the remote, and shows them in a modal
 * dialog with a copy-to-clipboard button. `invoke` first reads the hardware values from the static
 * info provider on an IO coroutine, then builds a `SupportInformationView` on the JavaFX thread.
 * Any value the static provider lacked is looked up again through `usbRemoteInfoProvider` in a
 * second coroutine, which writes it into the view and calls `refresh`. The `shown` flag lets only
 * one dialog be open at a time.
 */
package org.nortador.desktopapp.view.javafx.adapters

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import javafx.application.Platform
import javafx.geometry.Pos
import javafx.scene.control.Alert
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.TextArea
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.StackPane
import javafx.stage.Modality

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.USBStaticRemoteInfoProvider
import org.nortador.desktopapp.http.Diagnostic
import org.nortador.desktopapp.service.DiagnosticService
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.SilentlyIgnoredUiException
import org.nortador.sharedui.utils.onClick
import org.nortador.sharedui.utils.runUiRetrying
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenSupportInformationPage

class OpenSupportInformationPageImpl(
    private val stageConfig: StageConfig,
    private val localizationService: LocalizationService,
    private val deviceDataDao: DeviceDataDao,
    private val usbStaticRemoteInfoProvider: USBStaticRemoteInfoProvider,
    private val usbRemoteInfoProvider: USBRemoteInfoProvider,
    private val observeRcuBatteryLevelUseCase: ObserveRcuBatteryLevelUseCase,
    private val diagnosticService: DiagnosticService
) : OpenSupportInformationPage {

    /**
     * IO dispatcher, because the provider calls in `invoke` are made off the JavaFX thread and may
     * block.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * True while a dialog is being shown; it is claimed by compareAndSet and reset once `show`
     * returns.
     */
    private val shown = AtomicBoolean(false)

    override fun invoke() {
        scope.launch {
            // Each flag records a value that fell back to SUPPORT_NOT_AVAILABLE, so the later
            // coroutine asks `usbRemoteInfoProvider` only for those values.
            var remoteInfoMissingDongleSpecs = false
            var remoteInfoMissingDongleMacAddress = false
            var remoteInfoMissingRemoteSpecs = false
            var remoteInfoMissingRemoteMacAddress = false

            val dongleSpecs = usbStaticRemoteInfoProvider.dongleSpecs()
            if (dongleSpecs == null) {
                remoteInfoMissingDongleSpecs = true
            }
            // If `dongleSpecs` is null, both versions become SUPPORT_NOT_AVAILABLE until the
            // second lookup fills them in.
            val dongleHWVersion = dongleSpecs?.hardwareVersion?.version ?: Strings.SUPPORT_NOT_AVAILABLE
            val dongleFWVersion = dongleSpecs?.firmwareVersion?.version ?: Strings.SUPPORT_NOT_AVAILABLE
            // `also` checks the raw nullable result before the elvis operator replaces null with
            // the placeholder.
            val dongleMacAddress = usbStaticRemoteInfoProvider.dongleMacAddress().also {
                if (it == null) {
                    remoteInfoMissingDongleMacAddress = true
                }
            } ?: Strings.SUPPORT_NOT_AVAILABLE
            val remoteSpecs = usbStaticRemoteInfoProvider.remoteSpecs()
            if (remoteSpecs == null) {
                remoteInfoMissingRemoteSpecs = true
            }
            val remoteHWVersion = remoteSpecs?.hardwareVersion?.version ?: Strings.SUPPORT_NOT_AVAILABLE
            val remoteFWVersion = remoteSpecs?.firmwareVersion?.version ?: Strings.SUPPORT_NOT_AVAILABLE
            // Battery level is shown only when static remote specs exist; otherwise it stays
            // SUPPORT_NOT_AVAILABLE. It is a val in the view, so the later lookup never updates
            // it.
            val remoteBatteryLevel = if (remoteSpecs == null)
                Strings.SUPPORT_NOT_AVAILABLE
            else
                observeRcuBatteryLevelUseCase.batteryLevel.toString()
            val remoteMacAddress = usbStaticRemoteInfoProvider.remoteMacAddress().also {
                if (it == null) {
                    remoteInfoMissingRemoteMacAddress = true
                }
            } ?: Strings.SUPPORT_NOT_AVAILABLE

            Platform.runLater {
                // `showAndWait` runs a nested event loop, so further `invoke` calls made while the
                // dialog is open reach this check, find `shown` true and return without opening a
                // second dialog.
                if (!shown.compareAndSet(false, true)) {
                    return@runLater
                }

                val view = SupportInformationView(
                    version = stageConfig.applicationConfig.appVersion,
                    environment = stageConfig.applicationConfig.appEnv.name,
                    region = localizationService.region?.toString() ?: Strings.SUPPORT_NOT_AVAILABLE,
                    locale = Locale.forLanguageTag((localizationService.localizationContextFlow.value).locale).displayLanguage,
                    deviceId = deviceDataDao.get().deviceId,
                    dongleMacAddress = dongleMacAddress,
                    remoteMacAddress = remoteMacAddress,
                    batteryLevel = remoteBatteryLevel,
                    dongleHWVersion = dongleHWVersion,
                    dongleFWVersion = dongleFWVersion,
                    remoteHWVersion = remoteHWVersion,
                    remoteFWVersion = remoteFWVersion,
                    diagnostics = diagnosticService.getDiagnostic(),
                )

                // Launched before `view.show()`, so this lookup may finish before `textArea`
                // exists. `refresh` then does nothing, but `show` reads the updated fields when it
                // builds the text.
                scope.launch {
                    if (remoteInfoMissingDongleSpecs) {
                        usbRemoteInfoProvider.getDongleSpecs()?.let {
                            view.dongleHWVersion = it.hardwareVersion.version
                            view.dongleFWVersion = it.firmwareVersion.version
                            view.refresh()
                        }
                    }
                    if (remoteInfoMissingDongleMacAddress) {
                        usbRemoteInfoProvider.getDongleMacAddress()?.let {
                            view.dongleMacAddress = it
                            view.refresh()
                        }
                    }
                    if (remoteInfoMissingRemoteSpecs) {
                        usbRemoteInfoProvider.getRemoteSpecs()?.let {
                            view.remoteHWVersion = it.hardwareVersion.version
                            view.remoteFWVersion = it.firmwareVersion.version
                            view.refresh()
                        }
                    }
                    if (remoteInfoMissingRemoteMacAddress) {
                        usbRemoteInfoProvider.getRemoteMacAddress()?.let {
                            view.remoteMacAddress = it
                            view.refresh()
                        }
                    }
                }

                view.show()
                // Reached only after the dialog closes, because `show` blocks in `showAndWait`.
                // This lets a later `invoke` open the dialog again.
                shown.set(false)
            }
        }
    }

    /**
     * Holds the values shown in the dialog. The var fields are the ones the second lookup in
     * `invoke` may replace after the view is built.
     */
    inner class SupportInformationView(
        private val version: String,
        private val environment: String,
        private val region: String,
        private val locale: String,
        private val deviceId: String,
        var dongleMacAddress: String,
        var remoteMacAddress: String,
        private val batteryLevel: String,
        var dongleHWVersion: String,
        var dongleFWVersion: String,
        var remoteHWVersion: String,
        var remoteFWVersion: String,
        private val diagnostics: Diagnostic
    ) {
        /**
         * Assigned only in `show`; `refresh` checks `isInitialized` before touching it.
         */
        private lateinit var textArea: TextArea

        fun show() {
            // A new TextArea is built from the current field values each time `show` runs.
            textArea = TextArea(getText())
            textArea.isEditable = false
            textArea.isWrapText = true

            val copyButton = ImageView(Image(ImageResources.icCopy, 16.0, 16.0, true, true))
                .apply {
                    fitHeight = 16.0
                    fitWidth = 16.0
                    isPreserveRatio = true
                    isCache = true
                    isPickOnBounds = true
                    styleClass.add("close-button")
                }

            // Copies the text area's current contents, so any values added by `refresh` are
            // included.
            copyButton.onClick {
                val stringSelection = StringSelection(textArea.text)
                val clipboard = Toolkit.getDefaultToolkit().systemClipboard
                clipboard.setContents(stringSelection, null)
            }

            val pane = StackPane().apply {
                maxWidth = Double.MAX_VALUE
                children.addAll(textArea, copyButton)
                // The icon is pinned top-right and then moved 24 left and 10 down, so it sits
                // inside the text area's corner.
                StackPane.setAlignment(copyButton, Pos.TOP_RIGHT)
                copyButton.translateX = -24.0
                copyButton.translateY = 10.0
            }

            val aboutView = Alert(Alert.AlertType.NONE).apply {
                // The default buttons are removed and one CANCEL_CLOSE button is added. A JavaFX
                // dialog needs a cancel-type button before its window close control will close it.
                buttonTypes.clear()
                buttonTypes.add(ButtonType(Strings.SUPPORT_CLOSE, ButtonBar.ButtonData.CANCEL_CLOSE))
                initModality(Modality.WINDOW_MODAL)
                title = Strings.SUPPORT_INFORMATION
                dialogPane.content = pane
                headerText = null
                dialogPane.scene.stylesheets.add(this@SupportInformationView.javaClass.getResource("/styles/solo.css")?.toExternalForm())
                // Losing focus closes the dialog, which makes `showAndWait` return and lets
                // `invoke` reset `shown`.
                dialogPane.scene.window.focusedProperty().addListener { _, _, isFocused ->
                    if (!isFocused) {
                        close()
                    }
                }
            }

            // Showing the dialog is retried on IllegalStateException; if it still fails,
            // the exception is reported and otherwise ignored.
            try {
                runUiRetrying(retries = 10, delay = 100, exceptionHandler = { it is IllegalStateException }) {
                    aboutView.showAndWait()
                }

            } catch (ex: IllegalStateException) {
                // Wrapped in SilentlyIgnoredUiException, so the failure is reported while the app
                // carries on without the dialog.
                CrashReporter.instance.captureException(
                    SilentlyIgnoredUiException("Unable to display About dialog", ex)
                )
            }
        }

        /**
         * May be called from the IO coroutine in `invoke`, so the text update is posted to the
         * JavaFX thread. The whole text is rebuilt from all fields, not just the changed one.
         */
        fun refresh() {
            Platform.runLater {
                if (this::textArea.isInitialized) {
                    textArea.text = getText()
                }
            }
        }

        /**
         * `trimIndent` removes the common leading indent, so the diagnostic lines keep their four
         * extra spaces relative to the other lines.
         */
        private fun getText() = """
                DesktopAppId: $deviceId
                Version: $version
                Environment: $environment
                Region: $region
                Locale: $locale

                Dongle hardware version: $dongleHWVersion
                Dongle firmware version: $dongleFWVersion
                Dongle MAC address: $dongleMacAddress
                Remote hardware version: $remoteHWVersion
                Remote firmware version: $remoteFWVersion
                Remote MAC address: $remoteMacAddress
                Remote battery level: $batteryLevel

                Diagnostics:
                    Nortador dongle attached: ${diagnostics.isUsbDongleAttached.printBoolean()}
                    HTTP Server started: ${diagnostics.isWebServerStarted.printBoolean()}
                    Connected to Chrome Extension: ${diagnostics.isBrowserConnected.printBoolean()}
                    User logged in: ${diagnostics.isUserLoggedIn.printBoolean()}
                    User has a valid subscription: ${diagnostics.isUserSubscriptionValid.printBoolean()}
                    Connected to Nortador cloud services: ${diagnostics.isCloudConnected.printBoolean()}
                    Accessibility permissions granted: ${diagnostics.areAccessibilityPermissionsEnabled.printBoolean()}
                    Microphone permissions granted: ${diagnostics.areMicrophonePermissionsEnabled.printBoolean()}
                """.trimIndent()

        /**
         * Prints true as "TRUE". `Locale.ROOT` keeps the upper-casing the same whatever the
         * default locale is.
         */
        private fun Boolean.printBoolean() = this.toString().uppercase(Locale.ROOT)
    }
}
