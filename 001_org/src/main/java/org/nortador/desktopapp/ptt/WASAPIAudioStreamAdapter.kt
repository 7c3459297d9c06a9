/*
 * Specializes AudioStreamAdapter for the WASAPI host API. Most members only call the interface's
 * default implementations, while device and streamParameters are overridden. device resolves the
 * WASAPI host API index and returns the device that findDevice selects among isOrigin devices on
 * that host API. streamParameters takes the default parameters and attaches WASAPI host settings
 * to them.
 */
package org.nortador.desktopapp.ptt

import com.portaudio.DeviceInfo
import com.portaudio.StreamParameters
import com.portaudio.WasapiParams
import kotlin.collections.IndexedValue

class WASAPIAudioStreamAdapter: AudioStreamAdapter {
    override val deviceCount: Int
        get() = super.deviceCount

    override fun hostApiTypeIdToHostApiIndex(hostApi: Int): Int = super.hostApiTypeIdToHostApiIndex(hostApi)

    override fun getDeviceInfo(index: Int): DeviceInfo = super.getDeviceInfo(index)

    override fun initialize() = super.initialize()

    override fun terminate() = super.terminate()

    override fun openStream(
        inputStreamParameters: StreamParameters?,
        framesPerBuffer: Int,
        flags: Int
    ): Stream = super.openStream(inputStreamParameters, framesPerBuffer, flags)


    /**
     * runCatching turns an exception from the host API lookup into null, and a null index yields a
     * null device.
     */
    override val device: IndexedValue<DeviceInfo>?
        get() = runCatching {
            // 13 is the WASAPI host API type id
            hostApiTypeIdToHostApiIndex(13)
        }.getOrNull()?.let { wasapi ->
            findDevice { it.isOrigin() && it.hostApi == wasapi }
        }

    override val streamParameters: StreamParameters?
        get() = super.streamParameters?.also {
            // The default parameters object is modified in place; if the default getter returns
            // null, no host settings are applied and null is returned.
            it.hostParams = WasapiParams().apply {
                // exclusive mode plus explicit thread priority
                flags = 17
                // pro audio thread priority
                threadPriority = 6
            }
        }
}
