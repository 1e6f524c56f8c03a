/*
 * When executed, calls onAudioDeviceNotFound on the controller's static listener with no data.
 */
package com.bbpos.wisepad;

final class AudioDeviceNotFoundNotifier implements Runnable {

    AudioDeviceNotFoundNotifier(WisePadController wisePadController) {
    }

    public final void run() {
        WisePadController.listener.onAudioDeviceNotFound();
    }

}
