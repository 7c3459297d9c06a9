/*
 * Stand-in for jportaudio's com.portaudio.StreamParameters, which no registry serves: the settings
 * of one direction of a stream, as the app's ptt/ code fills them.
 */
package com.portaudio;

public class StreamParameters {
    /** Device index, as PortAudio.getDeviceInfo counts. */
    public int device;
    public int channelCount;
    /** 8 (16-bit integers) is the only format the stand-in captures. */
    public int sampleFormat;
    /** In seconds; Java Sound has no latency setting, so the stand-in does not use it. */
    public double suggestedLatency;
    /** Host API specific settings such as WasapiParams; the stand-in does not use them. */
    public Object hostParams;
}
