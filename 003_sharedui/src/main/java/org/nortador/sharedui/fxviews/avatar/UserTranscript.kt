/*
 * Shows the user's text next to a fixed 40px avatar, placed with AnchorPane anchors. It uses the
 * xioball-default class directly and does not extend XioBarPane, so it has no state switching.
 * setUserTranscript only replaces the label text.
 */
package org.nortador.sharedui.fxviews.avatar

import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.AnchorPane
import org.nortador.sharedui.res.ImageResources

class UserTranscript : AnchorPane() {

    private val transcript = Label()
    private val userAvatar = ImageView(Image(ImageResources.icTeacher, 40.0, 40.0, true, true)).apply {
        setFitHeight(40.0)
        setFitWidth(40.0)
        setPreserveRatio(true);
        setCache(true);
    }

    init {
        // Positioning avatar
        AnchorPane.setTopAnchor(userAvatar, 16.0)
        AnchorPane.setLeftAnchor(userAvatar, 16.0)
        AnchorPane.setBottomAnchor(userAvatar, 16.0)

        // Positioning text
        AnchorPane.setTopAnchor(transcript, 0.0)
        AnchorPane.setBottomAnchor(transcript, 0.0)
        // 40 px (avatar) + 16 px (spacing) + 16 px (padding) = 72 px
        AnchorPane.setLeftAnchor(transcript, 72.0)

        AnchorPane.setRightAnchor(transcript, 32.0)

        // Setting main banner
        prefHeight = 72.0
        styleClass += "xioball-default"

        children.addAll(transcript, userAvatar)
    }

    fun setUserTranscript(text: String) {
        transcript.text = text
    }

}
