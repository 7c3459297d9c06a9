/*
 * Stand-in for jportaudio's com.portaudio.BlockingStream, which no registry serves: a capture
 * stream of the PortAudio stand-in, on a javax.sound.sampled TargetDataLine of 16-bit little-endian
 * samples. Only the calls the app's ptt/ code makes.
 */
package com.portaudio;

import javax.sound.sampled.TargetDataLine;

public class BlockingStream {
    private final TargetDataLine line;
    private final int frameSize;
    /** Between start and stop, abort or close (a line only counts as running while data flows). */
    private volatile boolean started;

    BlockingStream(TargetDataLine line) {
        this.line = line;
        this.frameSize = line.getFormat().getFrameSize();
    }

    public void start() {
        line.start();
        started = true;
    }

    /** Stops capturing; what is buffered can still be read. */
    public void stop() {
        started = false;
        line.stop();
    }

    /** Stops capturing and drops what is buffered. */
    public void abort() {
        started = false;
        line.stop();
        line.flush();
    }

    public void close() {
        started = false;
        line.close();
    }

    public boolean isActive() {
        return started;
    }

    public boolean isStopped() {
        return !started;
    }

    /** Frames that can be read without blocking. */
    public int getReadAvailable() {
        return line.available() / frameSize;
    }

    /**
     * Reads numFrames frames into buffer (numFrames * channels samples), blocking until they are
     * captured. Returns false when the stream stopped or closed before all of them came.
     */
    public boolean read(short[] buffer, int numFrames) {
        byte[] bytes = new byte[numFrames * frameSize];
        int total = 0;
        while (total < bytes.length) {
            int read = line.read(bytes, total, bytes.length - total);
            if (read <= 0) {
                break;
            }
            total += read;
        }
        for (int i = 0; i + 1 < total; i += 2) {
            buffer[i / 2] = (short) ((bytes[i] & 0xff) | (bytes[i + 1] << 8));
        }
        return total == bytes.length;
    }
}
