/*
 * Shows a system tray icon whose image follows `state`, and runs the supplied callback on any left
 * or right click. The icon is built with the normal image at construction and added to the tray on
 * the JavaFX thread.
 */
package org.nortador.sharedui.fxviews.tray

import java.awt.SystemTray

import javafx.application.Platform

import javax.imageio.ImageIO

import kotlin.properties.Delegates

import org.nortador.sharedui.fxviews.utils.MouseClickListener
import org.nortador.sharedui.viewmodels.usecases.Normal
import org.nortador.sharedui.viewmodels.usecases.Outage
import org.nortador.sharedui.viewmodels.usecases.TrayIconState
import org.nortador.sharedui.viewmodels.usecases.Warning

open class TrayIcon(protected val onTrayIconClicked: () -> Unit) {
    val normal by lazy { getImage("/images/ic_tray_normal_48.png") }
    val outage by lazy { getImage("/images/ic_tray_error_48.png")  }

    protected val mouseListener = MouseClickListener(onLeftClick = onTrayIconClicked, onRightClick = onTrayIconClicked)

    /**
     * The observer runs only when `state` is assigned, so the icon keeps the normal image set in
     * init until the first assignment; Warning and Outage both use the error image.
     */
    var state: TrayIconState by Delegates.observable<TrayIconState>(Outage) { _, _, newState ->
        val image = when (newState) {
            Normal -> normal
            Outage, Warning -> outage
        }
        trayIcon.image = image
    }

    protected var trayIcon: java.awt.TrayIcon

    init {
        //AWT system tray icon
        trayIcon = java.awt.TrayIcon(normal).apply {
            isImageAutoSize = true
            addMouseListener(mouseListener)
        }.also {
            Platform.runLater {
                SystemTray.getSystemTray().add(it)
            }
        }
    }
    private fun getImage(path: String) = ImageIO.read(this::class.java.getResource(path))
}
