/*
 * Shared colours: hex strings for use with toColor or CSS, plus three translucent whites as Color
 * objects with alpha 0.24, 0.2 and 0.6.
 */
package org.nortador.sharedui.res

import javafx.scene.paint.Color

object Colors {
    const val whiteColor = "#FFFFFF"
    val white24Color: Color = Color(1.0, 1.0, 1.0, 0.24)
    val white20Color: Color = Color(1.0, 1.0, 1.0, 0.2)
    val white60Color: Color = Color(1.0, 1.0, 1.0, 0.6)
    const val grayColor = "#DADFE2"
    const val xioBallColor = "#FF7D00"
    const val xioBallRingColor = "#FFFFFF"
    const val xioBallWarningBadge = "#D84727"
    const val optionFocusedColor = "#EBE898"
    /**
     * Eight hex digits, where the last pair is the alpha channel.
     */
    const val sapphire72 = "#001234a4"
}
