package com.bbpos.callback;

import android.content.Context;

/**
 * The driver as a BBDeviceController holds it when an audio reader is run by this package: the
 * same controller, created with the listener that forwards its results to the BBDeviceController.
 */
public class AudioDevice extends EmvSwipeController {

	/**
	 * Both arguments go straight to EmvSwipeController.
	 */
	public AudioDevice(Context context, EmvListener listener) {
		super(context, listener);
	}
}
