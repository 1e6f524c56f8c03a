package com.bbpos.wisepad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows headset plug events while the audio jack link runs; a reader counts as present when a
 * headset with a microphone is plugged in. A change is reported to the controller.
 */
final class AudioDeviceManager extends BroadcastReceiver {
	boolean headsetConnected = false;
	private WisePadController controller;

	private AudioDeviceManager(WisePadController outer, WisePadController controller) {
		this.controller = controller;
	}

	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
			return;
		}
		// A missing extra counts as 0, so a headset without a microphone, or an intent without
		// extras, counts as no reader.
		boolean connected = intent.getIntExtra("state", 0) != 0 && intent.getIntExtra("microphone", 0) != 0;
		// Only a change is passed on; since the flag starts false, an initial unplugged broadcast
		// reports nothing.
		if (connected == this.headsetConnected) {
			return;
		}
		this.headsetConnected = connected;
		if (connected) {
			this.controller.onDevicePlugged();
		} else {
			this.controller.onDeviceUnplugged();
		}
	}

	/* synthetic */ AudioDeviceManager(WisePadController outer, WisePadController controller, byte unused) {
		this(outer, controller);
	}

	/**
	 * Returns the last state seen, which is false until the first plug event with a microphone.
	 */
	static boolean isAudioReady(AudioDeviceManager manager) {
		return manager.headsetConnected;
	}
}
