/*
 * Parses a colour string with Color.valueOf, which throws on unparsable input.
 */
@file:JvmName("ColorsKt")

package org.nortador.sharedui.res

import javafx.scene.paint.Color

fun String.toColor(): Color = Color.valueOf(this)
