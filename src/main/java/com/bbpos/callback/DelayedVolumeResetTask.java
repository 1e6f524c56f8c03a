/*
 * Waits about 300 ms on its own thread, then sets the music stream volume to 0 with no flags. An
 * interrupted sleep is printed and the volume is still set.
 */
package com.bbpos.callback;

import android.media.AudioManager;

final class DelayedVolumeResetTask implements Runnable {
  private final AudioManager audioManager;

  DelayedVolumeResetTask(HeadsetPlugReceiver receiver, AudioManager audioManager) {
    this.audioManager = audioManager;
  }

  public final void run() {
    try {
      Thread.sleep(300L);
    } catch (InterruptedException ex) {
      ex.printStackTrace();
    }
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
  }
}
