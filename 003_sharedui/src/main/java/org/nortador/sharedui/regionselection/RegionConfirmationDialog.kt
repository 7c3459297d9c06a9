/*
 * Puts a RegionConfirmationView in a dialog and links each button to a callback that receives this
 * dialog. Proceed also passes the region given at construction. The view is built lazily on first
 * contentView access.
 */
package org.nortador.sharedui.regionselection

import javafx.scene.Parent

import org.nortador.sharedui.fxviews.utils.BaseDialog

class RegionConfirmationDialog(
    private val selectedRegion: Region,
    private val onProceedClicked: (BaseDialog, Region) -> Unit,
    private val onCancelClicked: (BaseDialog) -> Unit,
    private val onCloseClicked: (BaseDialog) -> Unit
) : BaseDialog() {
    override val contentView: Parent
        get() = view

    private val view: RegionConfirmationView by lazy {
        RegionConfirmationView(
            { onCloseClicked(this) },
            { onCancelClicked(this) },
            { onProceedClicked(this, selectedRegion) },
        )
    }
}
