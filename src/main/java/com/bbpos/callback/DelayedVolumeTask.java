package com.bbpos.callback;

import android.media.AudioManager;

/**
 * Sets the music volume to its maximum minus ProtocolConstants.volumeOffset. applyVolume posts it
 * 300 ms late when delayVolumeAdjust is set, and again when a read-back shows the value did not
 * take.
 */
final class DelayedVolumeTask implements Runnable {
	private final AudioManager audioManager;

	DelayedVolumeTask(EmvSwipeDriver device, AudioManager audioManager) {
		this.audioManager = audioManager;
	}

	public final void run() {
		// The offset is read when the task runs, not when it was posted, and no read-back follows.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - ProtocolConstants.volumeOffset, 0);
	}
}
