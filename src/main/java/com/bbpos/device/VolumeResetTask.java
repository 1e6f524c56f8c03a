/*
 * Sleeps 300 ms and then sets the music stream volume to zero. An interrupted sleep is printed and
 * the volume is still set. The receiver argument is ignored.
 */
package com.bbpos.device;

import android.media.AudioManager;

final class VolumeResetTask
        implements Runnable {

    private final AudioManager audioManager;

    VolumeResetTask(HeadsetReceiver headsetReceiver, AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(300L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }
}
