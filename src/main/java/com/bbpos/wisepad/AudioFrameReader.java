/*
 * Runs on the capture's reader thread. While the capture is running it reads 4096-byte chunks of
 * PCM, drops the first 26460 bytes, turns byte pairs into samples and feeds them to the capture's
 * SignalDecoder. Each completed frame is checked for length and CRC and copied into a packet. A
 * packet that fails gets a marker byte in front and goes no further than the log. A good status
 * frame goes to the receiver's onStatusFrame or to the controller as a StatusFrame. A good data
 * frame goes to onDataFrame or, as a CommandPacket, to WisePadController.queueCommand.
 */
package com.bbpos.wisepad;

import android.os.Build;

/**
 * Reads raw PCM from the capture, decodes frames, checks their CRC and hands valid ones to the
 * controller.
 * A capture with a receiver hands them to the receiver instead.
 */
final class AudioFrameReader implements Runnable {
    private AudioCapture capture;

    AudioFrameReader(AudioCapture capture) {
        this.capture = capture;
    }

    public final void run() {
        // Every model except Q10 raises this thread to audio priority.
        if (!Build.MODEL.equalsIgnoreCase("Q10")) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        }

        byte[] buffer = new byte[4096];
        // Bytes read right after recording starts are discarded
        this.capture.skipBytes = 26460;

        while (this.capture.running) {
            int read = this.capture.recorder.read(buffer, 0, buffer.length);
            // At 2 bytes per sample and 44100 samples a second, the 26460 skipped bytes are 0.3 s
            // of audio; a chunk that crosses zero is still dropped whole, so with 100 bytes left
            // and 4096 read, all 4096 are dropped.
            if (this.capture.skipBytes > 0) {
                this.capture.skipBytes -= read;
                continue;
            }

            if (read > 0) {
                // Samples are little-endian, so bytes 0x34 then 0x12 give 0x1234; the bound read -
                // 1 keeps both bytes of a pair in range, so an odd trailing byte is ignored.
                for (int i = 0; i < read - 1; i += 2) {
                    short sample = (short) (buffer[i] & 255 | (buffer[i + 1] & 255) << 8);
                    if (this.capture.signalDecoder.addSample(sample)) {
                        byte[] frame = this.capture.signalDecoder.getFrame();
                        // The packet starts with -2 on a CRC failure and with -3 on a wrong length
                        byte[] packet;

                        int length;
                        if (frame.length >= 4) {
                            // A first byte of -15 marks a 4-byte status frame whose byte 3 must
                            // equal the CRC of bytes 0 to 2; any bytes beyond the fourth are
                            // ignored.
                            if (frame[0] == -15) {
                                byte[] body = new byte[3];
                                System.arraycopy(frame, 0, body, 0, body.length);
                                if (CrcUtil.calculate(body) != frame[body.length]) {
                                    packet = new byte[5];
                                    System.arraycopy(frame, 0, packet, 1, 4);
                                    packet[0] = -2;
                                } else {
                                    packet = new byte[4];
                                    System.arraycopy(frame, 0, packet, 0, 4);
                                }
                            } else {
                                // Other frames carry a big-endian length in bytes 2 and 3 and need
                                // length + 5 bytes: four header bytes, the data and a CRC. For
                                // length 16 the frame needs 21 bytes, and the CRC over bytes 0 to
                                // 19 is compared with byte 20.
                                if (frame.length >= 5) {
                                    length = (frame[2] & 255) << 8 | frame[3] & 255;
                                    if (frame.length < length + 5) {
                                        packet = new byte[frame.length + 1];
                                        System.arraycopy(frame, 0, packet, 1, frame.length);
                                        packet[0] = -3;
                                    } else {
                                        byte[] body = new byte[length + 4];
                                        System.arraycopy(frame, 0, body, 0, body.length);
                                        if (CrcUtil.calculate(body) != frame[body.length]) {
                                            packet = new byte[length + 5 + 1];
                                            System.arraycopy(frame, 0, packet, 1, length + 5);
                                            packet[0] = -2;
                                        } else {
                                            packet = new byte[length + 5];
                                            System.arraycopy(frame, 0, packet, 0, length + 5);
                                        }
                                    }
                                } else {
                                    packet = new byte[frame.length + 1];
                                    System.arraycopy(frame, 0, packet, 1, frame.length);
                                    packet[0] = -3;
                                }
                            }
                        } else {
                            // Frames under four bytes fit neither form and get the -3 marker.
                            packet = new byte[frame.length + 1];
                            System.arraycopy(frame, 0, packet, 1, frame.length);
                            packet[0] = -3;
                        }

                        try {
                            Logger.debug("in:" + HexUtil.toHexString(packet));
                            String hex = HexUtil.toHexString(packet);

                            try {
                                hex = hex.substring(0, 512);
                            } catch (Exception ignored) {
                            }

                            if (packet[0] == -2) {
                                WisePadController.noOp();
                            } else if (packet[0] == -3) {
                                WisePadController.noOp();
                            } else {
                                WisePadController.noOp();
                            }
                        } catch (Exception ignored) {
                        }

                        // Marked packets stop here; a first byte of -15 then separates status
                        // frames from data frames.
                        if (packet[0] != -3 && packet[0] != -2) {
                            if (packet[0] == -15) {
                                if (this.capture.receiver != null) {
                                    this.capture.receiver.onStatusFrame(packet[1], packet[2]);
                                } else {
                                    this.capture.controller.handleResponse(new StatusFrame(packet[1], packet[2]));
                                }
                            } else {
                                try {
                                    // The data starts at byte 4 and runs for the big-endian length
                                    // in bytes 2 and 3; the CRC byte after it is not passed on.
                                    // Exceptions from copying or delivery are swallowed, so the
                                    // read loop goes on.
                                    length = (packet[2] & 255) << 8 | packet[3] & 255;
                                    byte[] data = new byte[length];
                                    System.arraycopy(packet, 4, data, 0, data.length);
                                    if (this.capture.receiver != null) {
                                        this.capture.receiver.onDataFrame(packet[0], packet[1], data);
                                    } else {
                                        WisePadController.queueCommand(new CommandPacket(packet[0], packet[1], data));
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
