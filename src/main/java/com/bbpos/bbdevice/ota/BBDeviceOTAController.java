// A stand-in for the over-the-air update controller, which is not part of this code.
package com.bbpos.bbdevice.ota;

import android.content.Context;

import java.util.Hashtable;

/**
 * The over-the-air update controller. It is one instance for the process: the readers'
 * controllers reach it with getInstance(null, null) and hand it what it needs from their link,
 * which it passes on to the listener given by the application.
 */
public class BBDeviceOTAController {

	/**
	 * Created lazily, under the class lock, by getInstance.
	 */
	private static BBDeviceOTAController instance;
	private OTAControllerListener listener;

	private BBDeviceOTAController() {
	}

	/**
	 * The one instance, made on the first call. A non-null listener replaces the one held; null
	 * keeps it.
	 */
	public static synchronized BBDeviceOTAController getInstance(Context context, OTAControllerListener listener) {
		// The context is never kept.
		if (instance == null) {
			instance = new BBDeviceOTAController();
		}
		if (listener != null) {
			instance.listener = listener;
		}
		return instance;
	}

	/**
	 * A message from a reader controller: with isError, the link or the reader failed (the
	 * message says how); otherwise it is the reader's reply to an update command.
	 */
	public void internalFunction1(boolean isError, String message) {
		// Copied to a local so the null check and the call use the same listener even if
		// getInstance replaces it meanwhile; with none set, the message is dropped.
		OTAControllerListener current = this.listener;
		if (current != null) {
			current.onReturnOTAMessage(isError, message);
		}
	}

	/**
	 * The reader's device information, asked for by the update.
	 */
	public void internalFunction2(Hashtable deviceInfo) {
		// Dropped while no listener is set, like the messages.
		OTAControllerListener current = this.listener;
		if (current != null) {
			current.onReturnDeviceInfo(deviceInfo);
		}
	}

	public interface OTAControllerListener {
		void onReturnOTAMessage(boolean isError, String message);

		void onReturnDeviceInfo(Hashtable deviceInfo);
	}
}
