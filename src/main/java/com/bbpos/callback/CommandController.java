package com.bbpos.callback;

import android.content.Context;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

/**
 * The command link of the driver. It holds the one command in flight and puts the frames on the
 * wire through the driver's AudioController: send refuses a new command while the link is stopped
 * or another command is pending, and the link is free again once the answer has come
 * (clearPending, or the acknowledgement of a status frame).
 *
 * A command left unanswered follows the rule of WisePadController's audio link (its
 * ResponseWaiter): each time it goes out, a ReplyTimeoutTask waits for the answer; while it is
 * still pending then, it is sent again (AudioController.retryCount), and after four resends it is
 * dropped and reported: a cancelCheckCard (0x7E) as not cancelled, any other command as CRC_ERROR
 * when the reader had said it was pending (the driver's commandPending), else as TIMEOUT.
 */
final class CommandController {
	private final EmvSwipeDriver driver;
	private final Context context;
	/**
	 * Starts stopped: send refuses every command until start is called.
	 */
	private boolean running = false;
	/**
	 * The pending command, or null when the link is free.
	 */
	private CommandFrame pending = null;
	/**
	 * The times a command went out, so that only the wait started last acts.
	 */
	private int sent = 0;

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
	 * Takes the frame as the pending command and sends it. It returns false when the link is
	 * stopped or a command is still pending.
	 */
	synchronized boolean send(CommandFrame frame) {
		// One command at a time; a second caller gets false at once rather than waiting.
		if (!running || pending != null) {
			return false;
		}
		// Set before transmit, so the wait started there finds this frame pending.
		pending = frame;
		transmit();
		return true;
	}

	/**
	 * Acknowledges a status frame from the reader by sending it back; the command it answers is
	 * done.
	 */
	void sendFrame(StatusFrame frame) {
		// Cleared before the echo goes out, so a new command can be sent right after it.
		clearPending();
		EmvSwipeDriver.audioController.send((byte) frame.getCommand(), frame.getStatus(), null);
	}

	/**
	 * Sends the pending command again, as the reader asks with status -14.
	 */
	synchronized void resend() {
		// A resend starts a new wait that makes earlier ones stale; retryCount is not raised here.
		if (pending != null) {
			transmit();
		}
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

	/**
	 * The wait for an answer to the frame ended: the frame goes again or is reported, if it is
	 * still pending and no later send has started another wait. A thread waiting for the setting
	 * reply (ensureInitialized) is woken by the report.
	 */
	void onReplyTimeout(CommandFrame frame, int round) {
		synchronized (this) {
			// A stale wait does nothing: the frame was answered or replaced, or a later
			// transmission started a newer wait.
			if (pending != frame || round != sent) {
				return;
			}
			// Counts 0 to 3 resend, so a command goes out at most five times before it is
			// reported.
			if (EmvSwipeDriver.audioController.retryCount < 4) {
				EmvSwipeDriver.audioController.retryCount++;
				transmit();
				return;
			}
			pending = null;
		}
		// Reported after leaving this lock, so driver calls never run while it is held.
		if (frame.getCommand() == 0x7E) {
			driver.onReturnCancelCheckCardResult(false);
		} else {
			driver.onError(EmvSwipeDriver.commandPending ? ErrorCode.CRC_ERROR : ErrorCode.TIMEOUT, "");
		}
		synchronized (EmvSwipeDriver.lock) {
			// notify wakes a single waiter on lock.
			EmvSwipeDriver.lock.notify();
		}
	}

	/**
	 * Callers hold this lock and pending is non-null.
	 */
	private void transmit() {
		EmvSwipeDriver.audioController.send((byte) pending.getCommand(), pending.getStatus(), pending.getData());
		// Each transmission, first or resend, gets its own number; e.g. after one resend sent is
		// 2, so the first wait, numbered 1, returns at once.
		new Thread(new ReplyTimeoutTask(this, pending, ++sent)).start();
	}
}
