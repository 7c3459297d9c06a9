/*
 * Lays out a centered row of 48-pixel-high outline buttons, one per option, each running its
 * option's onClick. setButtons rebuilds the row from scratch on every call.
 */
package org.nortador.sharedui.fxviews.avatar

import javafx.geometry.Pos
import javafx.scene.layout.HBox
import org.nortador.sharedui.avatarmanager.statedata.NortadorOption
import org.nortador.sharedui.fxviews.ftue.RoundedOutlineButton
import org.nortador.sharedui.utils.onClick

class NortadorOptionContainer : HBox() {

    init {
        alignment = Pos.CENTER
        spacing = 12.0
    }

    fun setButtons(options: List<NortadorOption>) {
        // Clearing first means an empty list leaves no buttons.
        children.clear()
        options.forEach { children.add(createButton(it)) }
    }

    private fun createButton(option: NortadorOption): RoundedOutlineButton {
        return RoundedOutlineButton().apply {
            prefHeight = 48.0
            text = option.optionText
            this.onClick {
                option.onClick()
            }
        }
    }
}
