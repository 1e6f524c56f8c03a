package com.bbpos.device;

import android.media.AudioManager;

/**
 * Sets the music volume to zero once more, after the first attempt in adjustVolume did not take
 * effect.
 */
final class MuteVolumeRetryTask implements Runnable {

    private final AudioManager audioManager;

    /**
     * The controller argument is accepted but not kept.
     */
    MuteVolumeRetryTask(BBDeviceController owner, AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    @Override
    public final void run() {
        // Index 0 mutes the music stream, and flags 0 sets it without showing volume UI or playing
        // a sound.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }
}
