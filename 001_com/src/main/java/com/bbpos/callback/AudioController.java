package com.bbpos.callback;

/**
 * The audio-jack link of the driver: it carries the command link's frames to the reader and the
 * reader's frames back. start, stop and isRunning keep its state; the modem itself (tone output,
 * recording and decoding, by ProtocolConstants.audioConfig) is the audio engine, which comes
 * later.
 */
final class AudioController {
	private final EmvSwipeDriver driver;
	private boolean running = false;
	/**
	 * Resends of the current command; sendCommand clears it for each new command.
	 */
	int retryCount = 0;

	AudioController(EmvSwipeDriver driver) {
		this.driver = driver;
	}

	synchronized void start() throws Exception {
		running = true;
	}

	synchronized void stop() {
		running = false;
	}

	synchronized boolean isRunning() {
		return running;
	}

	/**
	 * Restarts a running link, so a changed audio setting takes effect.
	 */
	synchronized void reset() {
		retryCount = 0;
		if (running) {
			stop();
			try {
				start();
			} catch (Exception e) {
			}
		}
	}
}
