/*
 * Constants for the expected capture format and source name, plus a scan that returns the first
 * device, with its index, whose info passes a predicate.
 */
@file:JvmName("AudioStreamAdapterKt")

package org.nortador.desktopapp.ptt

import com.portaudio.DeviceInfo
import kotlin.collections.IndexedValue

const val ORIGIN_SOURCE_NAME = "Nortador"
const val ORIGIN_SAMPLE_RATE = 16000
const val ORIGIN_BIT_DEPTH = 16
const val ORIGIN_CHANNELS = 1

fun AudioStreamAdapter.findDevice(predicate: (DeviceInfo) -> Boolean): IndexedValue<DeviceInfo>? {
    for (i in 0 until deviceCount) {
        // A device whose info lookup throws is skipped, and the scan goes on.
        val info = runCatching { getDeviceInfo(i) }.getOrNull()
        if (info != null && predicate(info)) {
            return IndexedValue(i, info)
        }
    }
    return null
}

/**
 * Case-insensitive match; a null name never matches.
 */
fun DeviceInfo.isOrigin(): Boolean = this.name?.contains(ORIGIN_SOURCE_NAME, true) ?: false
