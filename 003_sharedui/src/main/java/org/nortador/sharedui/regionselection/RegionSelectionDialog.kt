/*
 * Puts a RegionSelectionView in a dialog whose close and save callbacks receive this dialog, and
 * save also receives the chosen region.
 */
package org.nortador.sharedui.regionselection

import javafx.scene.Parent

import org.nortador.sharedui.fxviews.utils.BaseDialog

class RegionSelectionDialog(
    current: Region?,
    private val onCloseClicked: (BaseDialog) -> Unit,
    private val onSaveClicked: (BaseDialog, Region) -> Unit
) : BaseDialog() {
    override val contentView: Parent
        get() = view

    private val view: RegionSelectionView by lazy {
        RegionSelectionView(
            { onCloseClicked(this) },
            { r -> onSaveClicked(this, r) }
        )
    }

    init {
        // Reading view here builds it during construction. The current region, if any, comes first
        // and the rest follow in declaration order, so UK gives UK, USA.
        view.setCountries(
            if (current != null) {
                listOf(current) + Region.entries.toMutableList().apply {
                    remove(current)
                }
            } else {
                Region.entries.toList()
            }
        )
    }
}
