/*
 * Shows a transcript's status icon. setType maps WARNING and FAILURE to the same warning image and
 * SUCCESS to a success image. Each image is loaded on first use, scaled smoothly, and keeps its
 * aspect ratio.
 */
package org.nortador.sharedui.fxviews.avatar

import javafx.scene.image.Image
import javafx.scene.image.ImageView
import org.nortador.sharedui.avatarmanager.statedata.IconType
import org.nortador.sharedui.res.ImageResources

class TranscriptIcon : ImageView() {

    // region properties
    private val warningIcon: Image by lazy {
        Image(ImageResources.icTranscriptWarning, 25.0, 22.0, true, true);
    }

    private val successIcon: Image by lazy {
        Image(ImageResources.icTranscriptSuccess, 24.0, 24.0, true, true);
    }

    // endregion

    // region lifecycle
    init {
        prefWidth(32.0)
        prefHeight(32.0)
        setPreserveRatio(true);
        setCache(true);
    }
    // endregion

    // region setters
    fun setType(iconType: IconType ) {
        // The when is used as an expression, so it must cover every IconType. A new type needs a
        // branch here.
        image = when (iconType) {
            IconType.WARNING -> warningIcon
            IconType.FAILURE -> warningIcon
            IconType.SUCCESS -> successIcon
        }
    }
    // endregion
}
