package com.bbpos.device;

import android.content.Context;

/**
 * The built-in terminal's POS module, driven through the native "pos" library, which the
 * controller loads before it builds this object. The module reports back through the PosCallback.
 */
final class PosController {

	private final Context context;
	private final PosCallback callback;

	PosController(Context context, PosCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	/**
	 * These natives link only once the "pos" library is loaded; a call before that throws
	 * UnsatisfiedLinkError.
	 */
	native void start();

	native void enable();

	native void configure();

	native void open();

	native void powerOn();

	native void stop();

	native void close();

	/**
	 * Returns 1 when the POS module is ready.
	 */
	native int getStatus();
}
