/*
 * Shows a fatal or informational dialog, then passes an exit status to a callback. By default that
 * callback ends the process with the status's numeric code. If the splash screen is visible, it is
 * hidden on the JavaFX thread and then a JavaFX alert is shown. Otherwise the alert runs on the
 * JavaFX thread, either directly or through runLater. If scheduling onto JavaFX throws, a Swing
 * option pane is shown instead. Each path blocks until its dialog closes and only then calls the
 * callback.
 */
package org.nortador.desktopapp.os

import javafx.application.Platform
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType

import javax.swing.JOptionPane
import javax.swing.UIManager

import kotlin.system.exitProcess

import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.splash.SplashScreen

object AppErrorExit {

    /**
     * Shortcut that always uses the Fatal dialog type.
     */
    fun exitWithDialog(
        status: ExitStatus,
        message: String,
        exitBlock: (ExitStatus) -> Unit = ::exit,
    ) {
        exitWithDialog(status, DialogType.Fatal, message, exitBlock)
    }

    fun exitWithDialog(
        status: ExitStatus,
        dialogType: DialogType,
        message: String,
        exitBlock: (ExitStatus) -> Unit = ::exit,
    ) {
        if (SplashScreen.isSplashVisible()) {
            // Hide the splash screen to show the dialog
            Platform.runLater {
                SplashScreen.hide()
                showDialogAndExit(dialogType, message, exitBlock, status)
            }
        } else {
            // When already on the JavaFX thread, the dialog runs inside this block, so a failure
            // there also falls back to Swing. A runLater body runs later, so its failures are
            // outside this block.
            runCatching {
                if (Platform.isFxApplicationThread()) {
                    showDialogAndExit(dialogType, message, exitBlock, status)
                } else {
                    Platform.runLater {
                        showDialogAndExit(dialogType, message, exitBlock, status)
                    }
                }
            }.onFailure {
                // Probably JavaFX platform is not initialized, show ugly dialog
                showUglyDialogAndExit(dialogType, message, exitBlock, status)
            }
        }
    }

    private fun showDialogAndExit(
        dialogType: DialogType,
        message: String,
        exitBlock: (ExitStatus) -> Unit,
        status: ExitStatus
    ) {
        val title = when (dialogType) {
            DialogType.Fatal -> Strings.DIALOG_FATAL_ERROR_TITLE
            DialogType.Informational -> Strings.DIALOG_INFORMATION_TITLE
        }

        val buttonTitle = when (dialogType) {
            DialogType.Fatal -> Strings.DIALOG_FATAL_ERROR_BUTTON
            DialogType.Informational -> Strings.DIALOG_INFORMATION_BUTTON
        }

        val type = when (dialogType) {
            DialogType.Fatal -> Alert.AlertType.ERROR
            DialogType.Informational -> Alert.AlertType.INFORMATION
        }

        // showAndWait blocks until the single button is pressed or the alert is closed, so
        // exitBlock runs only afterwards. A null header leaves just the title and the message.
        Alert(
            type,
            message,
            ButtonType(buttonTitle),
        ).apply {
            this.title = title
            headerText = null
        }.showAndWait()
        exitBlock(status)
    }

    private fun showUglyDialogAndExit(
        dialogType: DialogType,
        message: String,
        exitBlock: (ExitStatus) -> Unit,
        status: ExitStatus
    ) {
        val title = when (dialogType) {
            DialogType.Fatal -> Strings.DIALOG_FATAL_ERROR_TITLE
            DialogType.Informational -> Strings.DIALOG_INFORMATION_TITLE
        }
        val iconType = when (dialogType) {
            DialogType.Fatal -> JOptionPane.ERROR_MESSAGE
            DialogType.Informational -> JOptionPane.INFORMATION_MESSAGE
        }
        val icon = when (dialogType) {
            DialogType.Fatal -> UIManager.getIcon("OptionPane.errorIcon")
            DialogType.Informational -> UIManager.getIcon("OptionPane.informationIcon")
        }

        val buttonTitle = when (dialogType) {
            DialogType.Fatal -> Strings.DIALOG_FATAL_ERROR_BUTTON
            DialogType.Informational -> Strings.DIALOG_INFORMATION_BUTTON
        }

        // A null parent gives the pane no owner. The one-element options array produces a single
        // button labelled buttonTitle, and the index of the chosen option is ignored.
        JOptionPane.showOptionDialog(
            null,
            message,
            title,
            JOptionPane.DEFAULT_OPTION,
            iconType,
            icon,
            arrayOf(buttonTitle),
            null
        )
        exitBlock(status)
    }

    /**
     * Returns Nothing because exitProcess never returns; as the default exitBlock it ends the JVM
     * with the enum's code.
     */
    fun exit(status: ExitStatus): Nothing {
        exitProcess(status.status)
    }
}
