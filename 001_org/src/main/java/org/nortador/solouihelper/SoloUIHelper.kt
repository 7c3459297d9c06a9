package org.nortador.solouihelper

import java.util.concurrent.FutureTask
import javafx.application.Platform
import javafx.stage.Stage
import javafx.stage.Window
import mu.KotlinLogging
import org.nortador.sharedui.utils.UIHelper

/**
 * Window behaviour of the app's JavaFX stages, found by title. It does what JavaFX lets an app do
 * to its own windows on every OS (keep on top, raise, focus, minimize, restore); app-wide
 * deactivation and hiding are left to the OS, so those calls change nothing.
 */
class SoloUIHelper {
    private val logger = KotlinLogging.logger { }

    /**
     * Keeps the app's main window above other windows.
     */
    fun setWindowFlags(appName: String) {
        // onFxThread blocks the caller until the JavaFX thread has run the block. When it is
        // already on that thread, it runs the block directly, so it cannot wait on itself.
        onFxThread {
            stage(appName)?.isAlwaysOnTop = true
        }
    }

    /**
     * Brings the app to the front and gives focus to its first showing window.
     */
    fun activateWindow() {
        onFxThread {
            // Only the first showing stage, in the order of Window.getWindows.
            showingStages().firstOrNull()?.run {
                toFront()
                requestFocus()
            }
        }
    }

    /**
     * Raises the app's windows without taking the focus.
     */
    fun moveToFront() {
        onFxThread {
            showingStages().forEach { it.toFront() }
        }
    }

    /**
     * Changes nothing, yet still reports RESULT_OK.
     */
    fun deactivateWindow(): Int {
        logger.debug { "deactivateWindow: left to the OS" }
        return UIHelper.RESULT_OK
    }

    /**
     * Changes nothing.
     */
    fun unHide() {
        logger.debug { "unHide: left to the OS" }
    }

    /**
     * Gives RESULT_ERROR_APP_NOT_FOUND when no showing stage has that title.
     */
    fun minimize(appName: String): Int = onFxThread {
        stage(appName)?.let {
            it.isIconified = true
            UIHelper.RESULT_OK
        } ?: UIHelper.RESULT_ERROR_APP_NOT_FOUND
    }

    /**
     * Under a window manager the stage may never hear that it was minimized (it is shrunk to a pixel
     * first), so un-iconifying alone does not map it again; raising it has the window manager
     * restore it.
     */
    fun restore(appName: String): Int = onFxThread {
        stage(appName)?.let {
            // A stage that is not iconified is left where it is and not raised.
            if (it.isIconified) {
                it.isIconified = false
                it.toFront()
            }
            UIHelper.RESULT_OK
        } ?: UIHelper.RESULT_ERROR_APP_NOT_FOUND
    }

    fun activateWindow(windowTitle: String): Int = onFxThread {
        stage(windowTitle)?.let {
            it.toFront()
            it.requestFocus()
            UIHelper.RESULT_OK
        } ?: UIHelper.RESULT_ERROR_APP_NOT_FOUND
    }

    /**
     * Hidden stages are skipped, so a hidden window counts as not found.
     */
    private fun showingStages(): List<Stage> = Window.getWindows().filterIsInstance<Stage>().filter { it.isShowing }

    /**
     * Needs an exact title match; when titles repeat, the first showing stage wins.
     */
    private fun stage(title: String): Stage? = showingStages().firstOrNull { it.title == title }

    /**
     * Runs [block] on the JavaFX thread and waits for its result.
     */
    private fun <T> onFxThread(block: () -> T): T =
        if (Platform.isFxApplicationThread()) block()
        else FutureTask(block).also { Platform.runLater(it) }.get()
}
