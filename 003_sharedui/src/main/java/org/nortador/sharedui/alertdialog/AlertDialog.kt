/*
 * Builds a dialog whose content is an AlertDialogView. Each callback passed in receives the dialog
 * itself, so the caller can close it from inside the handler.
 */
package org.nortador.sharedui.alertdialog

import javafx.scene.Parent
import org.nortador.sharedui.fxviews.utils.BaseDialog

class AlertDialog(
    title: String,
    message: String,
    cancelText: String,
    positiveText: String,
    onCloseClicked: (BaseDialog) -> Unit,
    onCancelClicked: (BaseDialog) -> Unit,
    onPositiveClicked: (BaseDialog) -> Unit,
) : BaseDialog() {

    /**
     * lazy defers building the view until contentView is first read; every later read returns that
     * same view.
     */
    private val view by lazy {
        AlertDialogView(
            title,
            message,
            cancelText = cancelText,
            positiveText = positiveText,
            onCloseClicked = { onCloseClicked(this) },
            onCancelClicked = { onCancelClicked(this) },
            onPositiveClicked = { onPositiveClicked(this) },
        )
    }

    override val contentView: Parent
        get() = view

}
