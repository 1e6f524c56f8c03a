package com.bbpos.device;

import android.media.AudioManager;

/**
 * Sets the music volume to the maximum minus Config.volumeOffset once more, after the first
 * attempt in adjustVolume did not take effect.
 */
final class MaxVolumeRetryTask implements Runnable {

    private final AudioManager audioManager;

    /**
     * The controller argument is accepted but not kept.
     */
    MaxVolumeRetryTask(BBDeviceController owner, AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    @Override
    public final void run() {
        // For example, with a maximum of 15 and a volumeOffset of 2 this sets 13. Flags 0 means no
        // volume UI is shown.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - Config.volumeOffset, 0);
    }
}
