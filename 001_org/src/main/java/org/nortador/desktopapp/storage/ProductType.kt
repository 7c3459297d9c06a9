package org.nortador.desktopapp.storage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Product type, with the text shown for it in the UI
 */
@Serializable
enum class ProductType(val uiText: String) {
    @SerialName("solo")
    SOLO("Solo"),
    /**
     * Saved as "nemo" but shown as "Promethean"; renaming breaks reading saved configs.
     */
    @SerialName("nemo")
    NEMO("Promethean"),
    @SerialName("undefined")
    UNDEFINED("Undefined");
}
