package com.bbpos.device;

import com.bbpos.device.BBDeviceController.ConnectionMode;
import com.bbpos.device.BBDeviceController.ErrorType;
import com.bbpos.wisepad.HexUtil;

import java.util.Hashtable;

/**
 * Runnable that sends one command of the card check, EMV transaction, PIN, phone number and print
 * commands, or a CAPK, EMV report, log and card data, settings read, ICC or key command: the
 * checks every command makes (a link, a ready reader, an audio link connected; the older reader
 * behind audioDevice has none of these commands, CMD_NOT_SUPPORT), then the command's code with
 * the TLV data() builds from the caller's input. Bad input (data() null or failing) is
 * INPUT_INVALID; an IllegalArgumentException's message says why. Made with a code alone it sends
 * the command with no data; the commands with data are its subclasses.
 */
class DataCommand implements Runnable {

	private final byte code;
	/**
	 * Written by the running thread: sent before done, and done under the monitor, so sent() reads
	 * both after run has finished.
	 */
	private boolean sent;
	private boolean done;

	DataCommand(byte code) {
		this.code = code;
	}

	/**
	 * The command's data, TLV in hex; null when the input does not fit.
	 */
	String data() {
		return "";
	}

	public final void run() {
		try {
			send();
		} finally {
			synchronized (this) {
				this.done = true;
				notifyAll();
			}
		}
	}

	private void send() {

		if (AudioRouter.commLink == null) {
			AudioRouter.callbacks.onError(ErrorType.COMM_LINK_UNINITIALIZED, "");
			return;
		}

		if (!AudioRouter.callbacks.isReady()) {
			AudioRouter.callbacks.onNotReady();
			return;
		}

		// The first command on an audio link connects it here, on the command's own thread.
		if (AudioRouter.commLink.getConnectionMode()==ConnectionMode.AUDIO && !AudioRouter.commLink.connected && BBDeviceController.audioDevice==null) {
			AudioRouter.commLink.connect();
			if (!AudioRouter.commLink.connected && BBDeviceController.audioDevice == null) {
				return;
			}
		}

		// A reader handed over during connect makes this very command CMD_NOT_SUPPORT too.
		if (BBDeviceController.audioDevice != null) {
			AudioRouter.callbacks.onError(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}

		// check input arguments: a missing or wrongly typed value fails here as well
		String data;
		try {
			data = data();
		} catch (RuntimeException e) {
			// Only the exact IllegalArgumentException class passes its message; its subclasses and
			// other exceptions give an empty one.
			AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, e.getClass() == IllegalArgumentException.class ? e.getMessage() : "");
			return;
		}
		if (data == null) {
			AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "");
			return;
		}

		// send data package
		AudioRouter.deviceInfoRepeatCount = 0;
		AudioRouter.currentCommand = new Command(this.code, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(data));
		AudioRouter.commLink.sendCommand(AudioRouter.currentCommand);
		this.sent = true;
	}

	/**
	 * Waits until the command has run; whether it went out.
	 */
	final synchronized boolean sent() {
		while (!this.done) {
			try {
				wait();
			} catch (InterruptedException e) {
				// The interrupt is restored for the caller, and the command counts as not sent.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return this.sent;
	}

	/**
	 * Tag, BER length and value (HexUtil.buildTlv: hex text, a number or currency characters); a
	 * value it does not take fails.
	 */
	static String tlv(Object value, String tag) {
		String tlv = HexUtil.buildTlv(value, tag);
		if (tlv == null) {
			throw new IllegalArgumentException(tag);
		}
		return tlv;
	}

	/**
	 * The same for a value the caller may leave out: nothing then.
	 */
	static String option(Hashtable params, String key, String tag) {
		// A Hashtable holds no null values, so a missing key is the only way to leave the value
		// out.
		return params.get(key) == null ? "" : tlv(params.get(key), tag);
	}

	/**
	 * An enum constant as its position, in one byte.
	 */
	static String position(Enum<?> value, String tag) {
		// Reordering the enum's constants changes the byte sent; e.g. the third constant goes as
		// 2.
		return tlv(Integer.valueOf(value.ordinal()), tag);
	}
}
