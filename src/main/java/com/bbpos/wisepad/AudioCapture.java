/*
 * Records microphone audio and runs it through a SignalDecoder on a background thread. The
 * constructor picks the decoder's mode and tuning from the device model. start() opens an
 * AudioRecord under a lock shared by every instance and launches an AudioFrameReader, which keeps
 * reading while running is true. stop() clears running, waits for that reader to end, then stops
 * and releases the recorder. Decoded frames go to the Receiver when one is given, otherwise to the
 * controller.
 */
package com.bbpos.wisepad;

import android.media.AudioRecord;
import android.os.Build;

import com.bbpos.device.SwiperModel;

import java.util.Locale;

/**
 * Records 16-bit mono audio at 44100 Hz and feeds the samples to a signal decoder on a reader
 * thread.
 * Another package's link (com.bbpos.callback's AudioController) records through it too, at its
 * own bit rate, with a Receiver for the frames heard.
 */
public final class AudioCapture {
    /**
     * Static, so starting and stopping on every instance is serialized on this one monitor.
     */
    private static final Object lock = new Object();
    /**
     * Number of bytes the reader still has to discard; the reader sets it when it starts and
     * counts it down.
     */
    int skipBytes;
    WisePadController controller;
    /**
     * Takes the frames heard in place of the controller, when set.
     */
    Receiver receiver;
    SignalDecoder signalDecoder;
    AudioRecord recorder;
    /**
     * Volatile because the reader thread polls it at the top of each read loop; clearing it ends
     * that loop after the read in progress returns.
     */
    volatile boolean running = false;
    /**
     * Computed once when the class loads: fifty times the minimum buffer for 44100 Hz, 16-bit mono
     * input.
     */
    private static final int bufferSize = AudioRecord.getMinBufferSize(44100, 16, 2) * 50;
    private Thread readerThread;

    /**
     * A capture built here keeps a null receiver, so its frames go to the controller; the bit rate
     * comes from WisePadController.audioSpeed.
     */
    protected AudioCapture(WisePadController controller) {
        this(WisePadController.audioSpeed, null);
        this.controller = controller;
    }

    public AudioCapture(int bitRate, Receiver receiver) {
        this.receiver = receiver;
        SignalState state = SignalState.SILENCE;
        SwiperModel mode = SwiperModel.NORMAL;
        int tuning = 0;
        // ST25i and LT22i switch the decoder to DiffNew4K with tuning 0. The listed models keep
        // NORMAL mode with tuning 34, and every other model uses NORMAL with tuning 0. The 44100
        // passed on matches the recorder's sample rate.
        if (!Build.MODEL.equalsIgnoreCase("ST25i") && !Build.MODEL.equalsIgnoreCase("LT22i")) {
            if (Build.MODEL.equalsIgnoreCase("L39H") || Build.MODEL.equalsIgnoreCase("C6902") || Build.MODEL.equalsIgnoreCase("C6903") || Build.MODEL.equalsIgnoreCase("C6906") || Build.MODEL.equalsIgnoreCase("GT-I8268") || Build.MODEL.equalsIgnoreCase("vivo S3") || Build.MODEL.equalsIgnoreCase("G17") || Build.MODEL.equalsIgnoreCase("GHONG W100") || Build.MODEL.equalsIgnoreCase("Lenovo A366t") || Build.MODEL.equalsIgnoreCase("Lenovo A520") || Build.MODEL.equalsIgnoreCase("Lenovo A500") || Build.MODEL.equalsIgnoreCase("XT390") || Build.MODEL.equalsIgnoreCase("MT620") || Build.MODEL.equalsIgnoreCase("VS930 4G") || Build.MODEL.equalsIgnoreCase("GT-S6102") || Build.MODEL.equalsIgnoreCase("SCH-R680")) {
                tuning = 34;
            }
        } else {
            mode = SwiperModel.DiffNew4K;
        }

        this.signalDecoder = new SignalDecoder(state, bitRate, 44100, mode, null, tuning);
    }

    public final void start() {
        // A second start while already running returns without opening another recorder or reader.
        if (this.running) {
            return;
        } else {
            synchronized (lock) {
                this.running = true;
                // The listed models, and any model whose upper-cased name starts with SM-G900,
                // record from audio source 6; all others record from source 1.
                if (!Build.MODEL.equalsIgnoreCase("LG-E970") && !Build.MODEL.equalsIgnoreCase("LG-D802") && !Build.MODEL.equalsIgnoreCase("VS920 4G") && !Build.MODEL.equalsIgnoreCase("LG-MS840") && !Build.MODEL.equalsIgnoreCase("ADR6410LVW") && !Build.MODEL.equalsIgnoreCase("GT-P5210") && !Build.MODEL.equalsIgnoreCase("SCH-I739") && !Build.MODEL.equalsIgnoreCase("SCH-I869") && !Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("SM-G900")) {
                    this.recorder = new AudioRecord(1, 44100, 16, 2, bufferSize);
                } else {
                    this.recorder = new AudioRecord(6, 44100, 16, 2, bufferSize);
                }

                this.recorder.startRecording();
            }

            this.readerThread = new Thread(new AudioFrameReader(this));
            this.readerThread.start();
        }
    }

    public final void stop() {
        synchronized (lock) {
            this.running = false;
            if (this.readerThread != null) {
                try {
                    // The reader is joined before the recorder is released, so its last read
                    // finishes on a live recorder; an interrupt during the join ends the wait
                    // early.
                    this.readerThread.join();
                } catch (InterruptedException ignored) {
                }
            }

            if (this.recorder != null) {
                try {
                    // Exceptions from stop() are ignored so that release() and clearing the field
                    // still run.
                    this.recorder.stop();
                } catch (Exception ignored) {
                }

                this.recorder.release();
                this.recorder = null;
            }

        }
    }

    /**
     * The frames heard, checked: a status frame (command, status) or a long frame.
     */
    public interface Receiver {
        void onStatusFrame(byte command, byte status);

        void onDataFrame(byte command, byte status, byte[] data);
    }
}
