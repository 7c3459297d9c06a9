/*
 * Base for transparent, application-modal dialogs: subclasses supply contentView, showDialog
 * styles the pane and blocks until the dialog closes, and hideDialog closes it.
 */
package org.nortador.sharedui.fxviews.utils

import javafx.geometry.Insets
import javafx.scene.Parent
import javafx.scene.control.Dialog
import javafx.scene.layout.Background
import javafx.scene.paint.Color
import javafx.stage.Modality
import javafx.stage.StageStyle

abstract class BaseDialog : Dialog<String>() {

    /**
     * Style and modality must be set before the dialog is first shown, which running them in the
     * constructor ensures.
     */
    init {
        initStyle(StageStyle.TRANSPARENT)
        initModality(Modality.APPLICATION_MODAL)
    }

    abstract val contentView: Parent

    open fun showDialog() {
        //Stylesheets
        dialogPane.scene.stylesheets.add(javaClass.getResource("/styles/solo.css")?.toExternalForm())

        //UI Styles
        dialogPane.scene.fill = Color.TRANSPARENT
        dialogPane.background = Background.fill( Color.TRANSPARENT)
        dialogPane.padding = Insets( 16.0, 16.0, 16.0, 16.0)
        dialogPane.content = contentView

        showAndWait()
    }

    fun hideDialog() {
        // showAndWait in showDialog then returns an Optional holding "OK".
        result = "OK"
        hide()
    }
}
