/*
 * Adapts a PortAudio BlockingStream to Stream by forwarding every property and call unchanged, so
 * capture code depends only on the interface.
 */
package org.nortador.desktopapp.ptt

import com.portaudio.BlockingStream

/**
 * As a data class, equality and toString are derived from the wrapped BlockingStream.
 */
data class StreamImpl(
    private val blockingStream: BlockingStream
) : Stream {
    override val isActive: Boolean
        get() = blockingStream.isActive
    override val isStopped: Boolean
        get() = blockingStream.isStopped
    override val readAvailable: Int
        get() = blockingStream.readAvailable

    override fun start() {
        blockingStream.start()
    }

    override fun read(buffer: ShortArray, numFrames: Int): Boolean = blockingStream.read(buffer, numFrames)

    override fun stop() { blockingStream.stop() }

    override fun close() { blockingStream.close() }

    override fun abort() { blockingStream.abort() }
}
