/*
 * Sealed base for chimes. Each subtype names a classpath resource, which toString returns unless
 * overridden.
 */
package org.nortador.desktopapp.sound.sound_effect

sealed class SoundEffect {
    abstract val resourceName: String

    override fun toString(): String = resourceName
}
