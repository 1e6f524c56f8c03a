package com.bbpos.device;

import android.media.AudioManager;
import android.os.Build;

/**
 * The volume change that adjustVolume defers by 300 ms in delayed mode: the "vivo S11t" model is
 * muted, every other model gets the maximum music volume minus Config.volumeOffset.
 */
final class DelayedVolumeTask implements Runnable {

    private final AudioManager audioManager;

    /**
     * The controller argument is accepted but not kept.
     */
    DelayedVolumeTask(BBDeviceController owner, AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    @Override
    public final void run() {
        // The model named here is muted rather than raised; the match ignores case only.
        if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        } else {
            // E.g. a maximum of 15 and an offset of 3 give 12; no clamping is done here.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - Config.volumeOffset, 0);
        }
    }
}
