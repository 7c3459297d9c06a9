/*
 * Stand-in microphone for machines without one, part of the PortAudio stand-in: a capture stream
 * that plays the samples of a WAV file (the system property nortador.microphone.wav) at the
 * stream's rate, as if spoken into the microphone from start(), then silence (zero samples). The
 * frames come a buffer (framesPerBuffer) at a time, as from a device.
 */
package com.portaudio;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

class WavFileStream extends BlockingStream {
    /** The file's samples, converted to the stream's format, channels interleaved. */
    private final short[] samples;
    private final int channels;
    private final int sampleRate;
    private final int framesPerBuffer;
    /** Frames read so far. */
    private long framesRead;
    /** Frames captured before the last start. */
    private long framesBeforeStart;
    /** System.nanoTime() of the last start. */
    private long startNanos;
    private volatile boolean started;

    WavFileStream(File file, int sampleRate, int channels, int framesPerBuffer) {
        this.sampleRate = sampleRate;
        this.framesPerBuffer = framesPerBuffer;
        this.channels = channels;
        AudioFormat format = new AudioFormat(sampleRate, 16, channels, true, false);
        try (AudioInputStream in = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(file))) {
            byte[] bytes = in.readAllBytes();
            samples = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        } catch (IOException | UnsupportedAudioFileException | IllegalArgumentException e) {
            throw new RuntimeException("Cannot read " + file + " as " + format + ": " + e.getMessage(), e);
        }
    }

    /** Frames captured since the stream was opened. */
    private synchronized long framesCaptured() {
        long sinceStart = started ? (System.nanoTime() - startNanos) * sampleRate / 1_000_000_000L : 0;
        return framesBeforeStart + sinceStart / framesPerBuffer * framesPerBuffer;
    }

    @Override
    public synchronized void start() {
        startNanos = System.nanoTime();
        started = true;
    }

    @Override
    public synchronized void stop() {
        framesBeforeStart = framesCaptured();
        started = false;
    }

    @Override
    public synchronized void abort() {
        stop();
        framesRead = framesBeforeStart;
    }

    @Override
    public void close() {
        stop();
    }

    @Override
    public boolean isActive() {
        return started;
    }

    @Override
    public boolean isStopped() {
        return !started;
    }

    @Override
    public int getReadAvailable() {
        return (int) (framesCaptured() - framesRead);
    }

    /** Like BlockingStream.read: after a stop, reads what was captured and returns false if short. */
    @Override
    public boolean read(short[] buffer, int numFrames) {
        while (started && getReadAvailable() < numFrames) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        synchronized (this) {
            int frames = (int) Math.min(numFrames, framesCaptured() - framesRead);
            for (int i = 0; i < frames * channels; i++) {
                long at = framesRead * channels + i;
                buffer[i] = at < samples.length ? samples[(int) at] : 0;
            }
            framesRead += frames;
            return frames == numFrames;
        }
    }
}
