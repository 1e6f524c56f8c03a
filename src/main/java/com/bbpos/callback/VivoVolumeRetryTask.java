package com.bbpos.callback;

import android.media.AudioManager;

/**
 * Sets the music volume to zero once more, for the model whose reader needs it muted, after
 * applyVolume read back a different value.
 */
final class VivoVolumeRetryTask implements Runnable {
	private final AudioManager audioManager;

	VivoVolumeRetryTask(EmvSwipeDriver device, AudioManager audioManager) {
		this.audioManager = audioManager;
	}

	public final void run() {
		// Index 0 mutes the stream; flags 0 shows no volume panel and plays no sound.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
	}
}
