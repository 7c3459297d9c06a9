/*
 * Abstracts an audio capture stream: start it, read frames into shorts, then shut it down.
 */
package org.nortador.desktopapp.ptt

interface Stream {
    val isActive: Boolean
    val isStopped: Boolean
    val readAvailable: Int
    fun start()
    fun read(buffer: ShortArray, numFrames: Int): Boolean
    fun stop()
    fun close()
    fun abort()
}
