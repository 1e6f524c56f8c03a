package com.bbpos.callback;

/**
 * Waits for the reader's answer to a command the command link sent, 1 s or, for more than 200
 * data bytes, 1.5 s (as WisePadController's ResponseWaiter does), then tells the link.
 */
final class ReplyTimeoutTask implements Runnable {
	private final CommandController link;
	private final CommandFrame frame;
	private final int round;

	ReplyTimeoutTask(CommandController link, CommandFrame frame, int round) {
		this.link = link;
		this.frame = frame;
		this.round = round;
	}

	public final void run() {
		try {
			// A frame with 201 data bytes waits 1.5 s, and one with exactly 200 waits 1 s. An
			// interrupt only cuts the wait short; the link is still told.
			Thread.sleep(frame.getData().length > 200 ? 1500L : 1000L);
		} catch (InterruptedException e) {
		}
		link.onReplyTimeout(frame, round);
	}
}
