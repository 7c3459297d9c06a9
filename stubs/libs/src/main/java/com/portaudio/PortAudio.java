/*
 * Stand-in for jportaudio's com.portaudio.PortAudio, which no registry serves. It offers the calls
 * the app's ptt/ code makes, written from those callers, and captures through javax.sound.sampled:
 * the devices are the Java Sound mixers that can capture, in one host API ("Java Sound", index 0).
 */
package com.portaudio;

import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public class PortAudio {
    /** The only sample format the stand-in captures: 16-bit signed integers. */
    static final int FORMAT_INT_16 = 8;

    /** Capture mixers, by device index; null while not initialized. */
    private static List<Mixer.Info> devices;

    private PortAudio() {
    }

    /** Lists the capture devices again. */
    public static synchronized void initialize() {
        List<Mixer.Info> found = new ArrayList<>();
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (AudioSystem.getMixer(info).isLineSupported(new DataLine.Info(TargetDataLine.class, null))) {
                found.add(info);
            }
        }
        devices = found;
    }

    /** Throws IllegalStateException when not initialized. */
    public static synchronized void terminate() {
        requireInitialized();
        devices = null;
    }

    public static synchronized int getDeviceCount() {
        return requireInitialized().size();
    }

    public static synchronized DeviceInfo getDeviceInfo(int index) {
        return new DeviceInfo(requireInitialized().get(index).getName(), 0);
    }

    /**
     * The stand-in has no host API of PortAudio's types (WASAPI, ALSA, ...), so this always throws
     * IllegalArgumentException.
     */
    public static int hostApiTypeIdToHostApiIndex(int hostApiType) {
        throw new IllegalArgumentException("Host API type " + hostApiType + " not available, only Java Sound");
    }

    /**
     * Opens a capture stream on the input device; output streams are not supported. The line
     * buffers one second of audio.
     */
    public static synchronized BlockingStream openStream(StreamParameters inputParameters, StreamParameters outputParameters,
                                                         int sampleRate, int framesPerBuffer, int flags) {
        if (inputParameters == null || outputParameters != null) {
            throw new IllegalArgumentException("Only input streams are supported");
        }
        if (inputParameters.sampleFormat != FORMAT_INT_16) {
            throw new IllegalArgumentException("Only 16-bit integer samples are supported");
        }
        Mixer mixer = AudioSystem.getMixer(requireInitialized().get(inputParameters.device));
        AudioFormat format = new AudioFormat(sampleRate, 16, inputParameters.channelCount, true, false);
        try {
            TargetDataLine line = (TargetDataLine) mixer.getLine(new DataLine.Info(TargetDataLine.class, format));
            line.open(format, sampleRate * format.getFrameSize());
            return new BlockingStream(line);
        } catch (LineUnavailableException | IllegalArgumentException e) {
            throw new RuntimeException("Cannot open " + mixer.getMixerInfo().getName() + ": " + e.getMessage(), e);
        }
    }

    private static List<Mixer.Info> requireInitialized() {
        if (devices == null) {
            throw new IllegalStateException("PortAudio not initialized");
        }
        return devices;
    }
}
