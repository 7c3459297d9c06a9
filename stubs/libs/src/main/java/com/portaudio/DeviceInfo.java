/*
 * Stand-in for jportaudio's com.portaudio.DeviceInfo, which no registry serves: a capture device of
 * the PortAudio stand-in (a Java Sound mixer). Only the fields the app's ptt/ code reads.
 */
package com.portaudio;

public class DeviceInfo {
    public final String name;
    /** Index of the host API; the stand-in has one, at 0. */
    public final int hostApi;
    /** Java Sound gives no latency; this is the latency the stand-in aims at, in seconds. */
    public final double defaultLowInputLatency = 0.02;

    DeviceInfo(String name, int hostApi) {
        this.name = name;
        this.hostApi = hostApi;
    }
}
