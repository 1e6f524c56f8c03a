package com.bbpos.device;

/**
 * Settings shared by the controller and the headset receiver.
 */
final class Config {

	/**
	 * The most recently built controller; each new BBDeviceController replaces it.
	 */
	static BBDeviceController controller;

	/**
	 * When set, adjustVolume changes the music volume 300 ms later in a posted task.
	 */
	static boolean delayedVolumeMode = false;

	/**
	 * How far below the maximum music volume the audio jack link is driven.
	 */
	static int volumeOffset = 0;

	/**
	 * When set, the volume is muted on a separate thread after a pause when the reader is
	 * unplugged.
	 */
	static boolean delayVolumeReset = false;

	/**
	 * Static settings only; never instantiated.
	 */
	private Config() {
	}
}
