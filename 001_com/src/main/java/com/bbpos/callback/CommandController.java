package com.bbpos.callback;

import android.content.Context;

/**
 * The command link of the driver. It holds the one command in flight: send refuses a new command
 * while the link is stopped or another command is pending, and clearPending frees the link once
 * the answer has come. The frames travel over the driver's AudioController; putting them on the
 * wire (and resending them) is the work of the audio engine, which comes later.
 */
final class CommandController {
	private final EmvSwipeDriver driver;
	private final Context context;
	private boolean running = false;
	/**
	 * The pending command, or null when the link is free.
	 */
	private CommandFrame pending = null;

	CommandController(EmvSwipeDriver driver, Context context) {
		this.driver = driver;
		this.context = context;
	}

	synchronized void start() {
		running = true;
	}

	synchronized void stop() {
		running = false;
		pending = null;
	}

	/**
	 * Frees the link, so a changed link setting starts with no command pending.
	 */
	synchronized void reset() {
		pending = null;
	}

	/**
	 * Takes the frame as the pending command. It returns false when the link is stopped or a
	 * command is still pending.
	 */
	synchronized boolean send(CommandFrame frame) {
		if (!running || pending != null) {
			return false;
		}
		pending = frame;
		return true;
	}

	/**
	 * Acknowledges a status frame from the reader by sending it back.
	 */
	synchronized void sendFrame(CommandFrame2 frame) {
	}

	/**
	 * Sends the pending command again, as the reader asks with status -14.
	 */
	synchronized void resend() {
	}

	/**
	 * The code of the pending command, or -1 when none is pending.
	 */
	synchronized int getPendingCommand() {
		if (pending == null) {
			return -1;
		}
		return pending.getCommand();
	}

	synchronized void clearPending() {
		pending = null;
	}
}
