package com.bbpos.callback;

/**
 * Decodes the reader's data frames into the driver's on* calls. It remembers the command of the
 * last frame handled, which dispatchCommand compares to decide when a command is finished. The
 * setting reply (0x50) gives the driver its init data, and each acknowledged encrypt-data block
 * (0x42) is followed, 100 ms later, by the next one. The decoding of the other replies comes with
 * the command engine.
 */
final class ResponseHandler {
	/**
	 * The driver the decoded replies go to.
	 */
	final EmvSwipeDriver driver;
	private int lastCommand = -1;

	ResponseHandler(EmvSwipeDriver driver) {
		this.driver = driver;
	}

	synchronized int getLastCommand() {
		return lastCommand;
	}

	/**
	 * Forgets the last command, before a new command is sent.
	 */
	synchronized void reset() {
		lastCommand = -1;
	}

	void handle(CommandFrame frame) {
		synchronized (this) {
			lastCommand = frame.getCommand();
		}
		if (frame.getCommand() == 0x50) {
			driver.setInitData(frame.getData());
		} else if (frame.getCommand() == 0x42) {
			new Thread(new DelayedCallbackTask(this)).start();
		}
	}
}
