/*
 * Turns headset plug broadcasts into reader attach and detach handling for the owning controller.
 * With a microphone present it calls onCommandCancelled when audio is active and adjusts volume in
 * audio mode. Without one it calls onAudioUnplugged when audio is active, resets AudioRouter and
 * changes the music stream volume. isReady reads the two flags set here.
 */
package com.bbpos.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import com.bbpos.device.BBDeviceController.ConnectionMode;

final class HeadsetReceiver extends BroadcastReceiver {
    boolean microphone = false;
    boolean plugged = false;
    private BBDeviceController owner = null;

    HeadsetReceiver(BBDeviceController owner) {
        this.owner = owner;
    }

    /**
     * A reader counts as present when a headset with a microphone is plugged in.
     */
    final boolean isReady() {
        return this.plugged && this.microphone;
    }

    public final void onReceive(Context context, Intent intent) {
        // Any other broadcast action returns before either flag is touched.
        if (!intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            return;
        }

        this.plugged = true;
        // A reader counts as attached only when a headset with a microphone is plugged in
        boolean hasMic = intent.getExtras().getInt("state") != 0;
        // Both extras must be nonzero, so state 1 with microphone 0 still leaves hasMic false.
        int microphoneInt = intent.getExtras().getInt("microphone");
        if (microphoneInt == 0) {
            hasMic = false;
        }

        this.microphone = hasMic;

        AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        if (this.microphone) {
            if (this.owner.audioActive) {
                this.owner.onCommandCancelled();
            }

            if (this.owner.getConnectionMode() != null
                    && this.owner.getConnectionMode() == ConnectionMode.AUDIO) {
                this.owner.adjustVolume();
            }
        } else {
            if (this.owner.audioActive) {
                owner.onAudioUnplugged();
            }

            AudioRouter.reset();

            // With Config.delayVolumeReset set, the zero volume is applied on a new thread after
            // 300 ms, so onReceive returns at once.
            if (Config.delayVolumeReset) {
                new Thread(new VolumeResetTask(this, audioManager)).start();
            } else {
                // One device model, matched case-insensitively, gets its music volume raised to
                // the maximum instead of zero.
                if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                } else {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                }
            }
        }
    }
}
