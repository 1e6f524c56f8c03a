package com.bbpos.callback;

import android.content.Context;
import android.os.Build;

import com.bbpos.wisepad.WisePadController;

/**
 * Settings of the driver's link, shared by the driver, its tasks and its controllers, and the
 * links to the live driver and controllers (set by the driver's constructor).
 */
final class ProtocolConstants {
	static EmvSwipeDriver driver;
	static CommandController commController;
	static AudioController audioController;
	static Context context;

	/**
	 * The audio link's bit rate.
	 */
	static int audioSpeed;
	/**
	 * The command link setting; a change resets the CommandController.
	 */
	static boolean commConfig = false;
	/**
	 * Defers the volume change of applyVolume by 300 ms.
	 */
	static boolean delayVolumeAdjust = false;
	/**
	 * Zeroes the volume 300 ms after an unplug, on its own thread, instead of at once.
	 */
	static boolean delayedVolumeReset = false;
	/**
	 * applyVolume sets the music stream to its maximum minus this offset.
	 */
	static int volumeOffset = 1;
	/**
	 * The per-model audio setting (the bit rate and the model's family), the first byte of most
	 * command payloads and of the setting request (0x50) that ensureInitialized sends; a change
	 * resets the AudioController.
	 */
	static byte commandPrefix = 0;
	/**
	 * The configuration the settings were loaded for: the TLV given through startSendTlv, or empty
	 * for the phone model's own settings. endSession clears it.
	 */
	static String configTag = "";

	private static String loadedTag = null;
	private static String loadedModel = null;

	/**
	 * Loads the settings for the current configuration. Unless forced, nothing is reloaded while
	 * the configuration and the phone model stay the same. The reader's audio link is
	 * WisePadController's, so the per-model bit rate and byte are the ones it chose for this phone
	 * model.
	 */
	static void loadSettings(boolean force) {
		// loadedTag and loadedModel start null, so the first call always loads, forced or not.
		if (!force && configTag.equals(loadedTag) && Build.MODEL.equals(loadedModel)) {
			return;
		}
		// The tag and model are recorded as loaded before the values are read, so later unforced
		// calls with the same pair skip the copy.
		loadedTag = configTag;
		loadedModel = Build.MODEL;
		// Plain values are copied, not linked: a later change in WisePadController is seen here
		// only after a reload.
		audioSpeed = WisePadController.audioSpeed;
		commandPrefix = WisePadController.commandPrefix;
	}
}
