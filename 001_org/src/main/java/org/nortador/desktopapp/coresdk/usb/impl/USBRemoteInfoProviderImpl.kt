package org.nortador.desktopapp.coresdk.usb.impl

fun Byte.toPositiveInt(): Int {
    // Masks off sign extension, so -1 becomes 255; the result is always 0..255.
    val positiveInt = toInt() and 0xFF
    return positiveInt
}
