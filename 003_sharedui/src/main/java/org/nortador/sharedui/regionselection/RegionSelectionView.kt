/*
 * A dialog panel that lets the user pick one Region from a combo box and confirm it. A header with
 * the close callback, an explanatory label, the combo box and a save button are stacked vertically
 * with fixed margins. setCountries fills the backing list and preselects its first entry. A
 * selection listener disables save whenever the selection becomes null, and a save click hands the
 * selected region to onSaveClicked. CountryCell renders both the closed combo box and each
 * dropdown row, and shows a tick only beside the selected row.
 */
package org.nortador.sharedui.regionselection

import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.util.Callback
import org.nortador.sharedui.fxviews.utils.DialogHeaderView
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.onClick

class RegionSelectionView(
    onCloseClicked: () -> Unit,
    onSaveClicked: (Region) -> Unit
) : VBox() {
    private val headerView: DialogHeaderView = DialogHeaderView(onCloseClicked = onCloseClicked)
    private val text: Label = Label(Strings.SELECT_REGION_DETAIL).apply { styleClass.add("popup-text") }
    private val countrySelection: ComboBox<Region> = ComboBox<Region>().apply {
        styleClass.add("combo-box-countries")
        prefHeight = 42.0
        isFillWidth = true
        maxWidth = Double.MAX_VALUE
    }
    private val saveButton: Button = Button().apply {
        styleClass.add("button-dialog-purple")
        text = Strings.SAVE_CTA
        prefHeight = 42.0
        isFillWidth = true
        maxWidth = Double.MAX_VALUE
    }

    /**
     * This list is bound as the combo box items in init, so setCountries changes the dropdown by
     * mutating it in place rather than by replacing items.
     */
    private val regionList: ObservableList<Region> = FXCollections.observableArrayList()

    init {
        width = 336.0
        prefWidth = 336.0

        styleClass.add("popup-pane")

        countrySelection.apply {
            items = regionList
            buttonCell = CountryCell(true)
            cellFactory = Callback { CountryCell(false) }
            // The listener runs only when the selection changes, so the save button's state
            // follows the most recent selection event.
            selectionModel.selectedItemProperty().addListener { _, _, newValue ->
                saveButton.isDisable = newValue == null
            }
        }

        saveButton.onClick {
            // The null check makes a click with no selection do nothing.
            countrySelection.selectionModel.selectedItem?.let { region ->
                onSaveClicked(region)
            }
        }

        VBox.setMargin(headerView, Insets(4.0, 0.0, 0.0, 0.0))
        VBox.setMargin(text, Insets(18.0, 24.0, 18.0, 24.0))
        VBox.setMargin(countrySelection, Insets(0.0, 24.0, 0.0, 24.0))
        VBox.setMargin(saveButton, Insets(18.0, 24.0, 24.0, 24.0))

        children.addAll(headerView, text, countrySelection, saveButton)
    }

    fun setCountries(regions: List<Region>) {
        regionList.apply {
            clear()
            addAll(regions)
        }
        // first() throws NoSuchElementException for an empty list, and by then the old entries
        // have already been cleared.
        countrySelection.selectionModel.select(regions.first())
    }

    /**
     * isButton true renders the closed combo's display cell, and false renders a dropdown row. A
     * single HBox holding the icon and label is reused as the graphic on every updateItem call.
     */
    class CountryCell(private val isButton: Boolean) : ListCell<Region>() {
        private val hBox = HBox().apply {
            prefHeight = 42.0
            alignment = Pos.CENTER_LEFT
            maxWidth = Double.MAX_VALUE
        }
        private val iconFlag: ImageView = ImageView().apply {
            fitHeight = 16.0
            fitWidth = 22.0
            isPreserveRatio = true
            isCache = true
        }

        private val label: Label = Label("").apply {
            styleClass.add("combo-box-label")
            prefHeight = 24.0
            HBox.setMargin(this, Insets(0.0, 0.0, 0.0, 12.0))
        }

        init {
            HBox.setMargin(iconFlag, Insets(0.0, 0.0, 0.0, 6.0))

            hBox.children.addAll(iconFlag, label)
            styleClass.add("combo-box-cell")
        }

        override fun updateItem(item: Region?, empty: Boolean) {
            super.updateItem(item, empty)
            if (!empty && item != null) {
                // The button cell collapses the tick icon; list cells show it for the selected item
                if (isButton) {
                    // Zero width and zero margin make the icon take no space in the button cell,
                    // so the name sits flush left.
                    iconFlag.fitWidth = 0.0
                    HBox.setMargin(iconFlag, Insets(0.0, 0.0, 0.0, 0.0))
                } else {
                    iconFlag.fitWidth = 22.0
                    HBox.setMargin(iconFlag, Insets(0.0, 0.0, 0.0, 6.0))
                    // isSelected is this row's own selection state, so only the current choice
                    // gets the tick. A new Image is built at 22x16, keeping its ratio and with
                    // smoothing, on each update of the selected row.
                    iconFlag.image = if (isSelected) Image(
                        ImageResources.selectedTick,
                        22.0,
                        16.0,
                        true,
                        true
                    ) else null
                }

                label.text = item.displayName
                graphic = hBox
            } else {
                // Clearing the graphic, text and image stops a recycled cell from showing the
                // previous region.
                graphic = null
                label.text = ""
                iconFlag.image = null
            }
        }
    }
}
