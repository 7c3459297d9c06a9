/*
 * Wraps PortAudio in an interface whose default members find the capture device, build mono input
 * parameters from it and open an input-only stream at the fixed sample rate. device and
 * streamParameters are recomputed on every read, rescanning all devices, and streamParameters is
 * null when no device name matches. PortAudio must be initialized before any of these calls.
 */
package org.nortador.desktopapp.ptt

import com.portaudio.DeviceInfo
import com.portaudio.PortAudio
import com.portaudio.StreamParameters
import kotlin.collections.IndexedValue

interface AudioStreamAdapter {

    val device: IndexedValue<DeviceInfo>? get() = findDevice { it.isOrigin() }

    val streamParameters: StreamParameters? get() = device?.let { (index, device) ->
        val oderonParameters = StreamParameters()
        // 16-bit signed integer samples
        oderonParameters.sampleFormat = 8
        oderonParameters.device = index
        oderonParameters.channelCount = ORIGIN_CHANNELS
        oderonParameters.suggestedLatency = device.defaultLowInputLatency
        oderonParameters
    }

    fun openStream(
        inputStreamParameters: StreamParameters?,
        framesPerBuffer: Int,
        flags: Int = 0
    ): Stream = StreamImpl(
        PortAudio.openStream(
            inputStreamParameters,
            null,
            ORIGIN_SAMPLE_RATE,
            framesPerBuffer,
            flags
        )
    )

    val deviceCount get() = PortAudio.getDeviceCount()

    fun hostApiTypeIdToHostApiIndex(hostApi: Int): Int = PortAudio.hostApiTypeIdToHostApiIndex(hostApi)

    fun getDeviceInfo(index: Int): DeviceInfo = PortAudio.getDeviceInfo(index)

    fun initialize() {
        // Ends any earlier session first, so calling initialize again starts fresh; a failure
        // here, such as when PortAudio was never initialized, is ignored.
        runCatching { PortAudio.terminate() }
        PortAudio.initialize()
    }

    fun terminate(): Unit = PortAudio.terminate()
}
